/*
 * Renders two static pages in one composition, switching between them through a snapshot state
 * variable, and checks their text. On the about page the filing text is clicked, and the activity
 * Robolectric records as started next is inspected for a view intent.
 */
package cn.elrozo.student.ui.profile

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.ui.theme.StudentTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SDK disclosure and about us, static pages; no server. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun theSdkListAndTheAboutPageWithItsFilingLink() {
        // Snapshot state, so assigning page later recomposes the content; the rule allows only one
        // setContent per test, so switching must happen inside it.
        var page by mutableStateOf("sdk")
        compose.setContent {
            StudentTheme { if (page == "sdk") SdkDisclosureScreen(onBack = {}) else AboutScreen(onBack = {}) }
        }
        compose.onNodeWithText("第三方SDK目录").assertExists()
        listOf("Android System WebView", "Square Retrofit / OkHttp / Gson", "Coil").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("用途：加载题目、头像、驾校与课程图片").assertExists()

        // This recomposes to AboutScreen; the finders below wait for Compose to settle before they
        // query.
        page = "about"
        compose.onNodeWithText("版本号：1.6.30").assertExists()
        // A substring match, so only the prefix of the filing number has to be given.
        compose.onNodeWithText("粤ICP备", substring = true).performClick()
        // Returns and removes the next intent the activity passed to startActivity, so the click
        // must already have started it.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://beian.miit.gov.cn/", intent.dataString)
    }
}
