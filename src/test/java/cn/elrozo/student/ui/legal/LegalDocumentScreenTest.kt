package cn.elrozo.student.ui.legal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.findWebView
import cn.elrozo.student.ui.theme.StudentTheme
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each legal document opens its page on the H5 base in the web screen. */
@RunWith(RobolectricTestRunner::class)
class LegalDocumentScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val host = ComponentActivityRule()

    @get:Rule(order = 2)
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun eachDocumentLoadsItsPageOnTheH5Base() {
        // The stub serves the documents at its root, standing for the H5 site.
        val base = stub.server.baseUrl
        var document by mutableStateOf(LegalDocument.Privacy)
        composeRule.setContent {
            // One screen per document, as each opening of the overlay builds a new one.
            key(document) { StudentTheme { LegalDocumentScreen(document = document, baseUrl = base, onBack = {}) } }
        }
        for (next in LegalDocument.entries) {
            composeRule.runOnIdle { document = next }
            composeRule.waitForIdle()
            composeRule.onNodeWithText(next.title).assertIsDisplayed()
            val url = shadowOf(findWebView(composeRule.activity.window.decorView)).lastLoadedUrl
            assertEquals(base + next.fileName, url)
            assertTrue(URL(url).readText().contains(next.fileName.removeSuffix(".html")))
        }
    }
}
