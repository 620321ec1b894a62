/*
 * Shows the article screen for a stub article id and checks what it renders: the title twice, the
 * body in a single Android TextView, and, for an unknown id, the server's reason with a retry. The
 * body is not a Compose semantics node, so it is read by walking the activity's view tree instead.
 */
package cn.elrozo.student.ui.practical

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An article (title, video, text) read from the stub's article details. */
@RunWith(RobolectricTestRunner::class)
class PracticalArticleScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val host = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private fun show(articleId: String) = compose.setContent {
        StudentTheme {
            PracticalArticleScreen(
                repository = stub.container.practicalRepository,
                articleId = articleId,
                mediaBaseUrl = stub.container.config.mediaBaseUrl,
                cdnBaseUrl = stub.container.config.cdnBaseUrl,
                onBack = {},
            )
        }
    }

    /**
     * Polls the semantics tree for up to five seconds until some node carries the text, since the
     * article loads asynchronously from the stub.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(timeoutMillis = 5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun anArticleShowsItsTitleAndItsTextParagraphs() {
        show("7201")
        waitForText("倒车入库")
        // The header and the article's own title.
        assertEquals(2, compose.onAllNodesWithText("倒车入库").fetchSemanticsNodes().size)
        // Lets the composition settle so the view-hosted body exists before the view tree is
        // walked.
        compose.waitForIdle()
        val texts = textViews(compose.activity.window.decorView).map { it.text.toString() }
        // Both asserted phrases must sit in this one TextView, so all paragraphs end up in a
        // single text view.
        assertEquals(1, texts.size)
        assertTrue(texts[0].contains("从道路一端控制线倒入车库停车"))
        assertTrue(texts[0].contains("要点：观察后视镜中库角与车身的位置"))
    }

    @Test
    fun anUnknownArticleShowsTheServersReasonAndARetry() {
        show("9999")
        waitForText("文章不存在")
        compose.onNodeWithText("详情").assertExists()
        compose.onNodeWithText("重试").assertExists()
    }

    /**
     * Collects TextViews depth-first: a TextView returns itself, a ViewGroup returns its
     * children's matches in child order, and any other view returns none.
     */
    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
