/*
 * Shows a k3 lesson detail for lesson 8001 at field 3001. It checks switching lessons within the
 * collection, that an entry of another type is ignored, opening a route map, and the error state
 * for an unknown lesson. Texts are counted across all semantics nodes, because a lesson's title
 * appears in several places at once and the counts show which lesson is current. The fixed 360x800
 * dp window gives the layout a set size for the scroll-and-click steps.
 */
package cn.elrozo.student.ui.practical

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A k3 lesson with its collection (switch in place) and the field's route maps. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class PracticalLessonDetailScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val host = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Values passed to onLight; none of the tested taps may add one.
     */
    private val lights = mutableListOf<String>()

    private fun show(lessonId: String, fieldId: String) = compose.setContent {
        StudentTheme {
            PracticalLessonDetailScreen(
                repository = stub.container.practicalRepository,
                lessonId = lessonId,
                fieldId = fieldId,
                mediaBaseUrl = stub.container.config.mediaBaseUrl,
                onBack = {},
                onLight = { lights += it },
            )
        }
    }

    /**
     * Counts nodes whose text equals the given text exactly, since onAllNodesWithText matches
     * whole texts by default.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun aLessonSwitchesWithinItsCollectionAndOpensARouteMap() {
        show("8001", "3001")
        compose.waitUntil(timeoutMillis = 5_000) { count("合集列表") == 1 }
        // Header, lesson title and its collection entry.
        assertEquals(3, count("华快考场线路一 全程实拍讲解"))
        compose.onNodeWithText("华快考场 易挂科点位").assertExists()

        compose.onNodeWithText("华快考场线路二 全程实拍讲解").performClick()
        // After the switch, the new title fills the three places and the old one keeps only its
        // collection entry, so the counts become 3 and 1.
        compose.waitUntil(timeoutMillis = 5_000) { count("华快考场线路二 全程实拍讲解") == 3 }
        assertEquals(1, count("华快考场线路一 全程实拍讲解"))

        // The route map entry can lie outside the visible area, so it is scrolled to before the
        // click; the opened map is then found by its content description.
        compose.onNodeWithText("华快考场线路二").performScrollTo().performClick()
        compose.onNodeWithContentDescription("华快考场线路二").assertExists()
    }

    @Test
    fun aCollectionEntryOfAnotherTypeDoesNothing() {
        show("8001", "3001")
        compose.waitUntil(timeoutMillis = 5_000) { count("合集列表") == 1 }
        compose.onNodeWithText("华快考场 易挂科点位").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(3, count("华快考场线路一 全程实拍讲解"))
        assertEquals(1, count("华快考场 易挂科点位"))
        assertEquals(emptyList<String>(), lights)
    }

    @Test
    fun anUnknownLessonShowsTheServersReasonAndARetry() {
        show("9999", "3001")
        compose.waitUntil(timeoutMillis = 5_000) { count("课程不存在") == 1 }
        compose.onNodeWithText("考场课程").assertExists()
        compose.onNodeWithText("重试").assertExists()
    }
}
