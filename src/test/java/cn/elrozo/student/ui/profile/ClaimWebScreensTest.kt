/*
 * Checks which URL each claim WebView screen loads. loadedUrl composes a screen, lets it settle,
 * finds the WebView under the composition's root view, and reads Robolectric's record of the last
 * URL that view loaded. The guarantee-centre test logs in first and takes the access token from
 * the session store, so it can expect that token in the query string.
 */
package cn.elrozo.student.ui.profile

import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import cn.elrozo.student.BuildConfig
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.findWebView
import cn.elrozo.student.ui.theme.StudentTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The guarantee centre and the claim agreement, H5 pages. The stub serves plain
 * HTTP, which both screens refuse, so the app's own HTTPS H5 base stands for the site.
 */
@RunWith(RobolectricTestRunner::class)
class ClaimWebScreensTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val base = BuildConfig.STU_H5_BASE_URL

    private fun loadedUrl(screen: @Composable () -> Unit): String? {
        // Assigned inside the content lambda on first composition, which has run by the time
        // waitForIdle returns, so the read below is not premature.
        lateinit var root: View
        compose.setContent {
            root = LocalView.current
            StudentTheme { screen() }
        }
        compose.waitForIdle()
        // Returns the URL last passed to the WebView's loadUrl, or null if nothing was loaded.
        return shadowOf(findWebView(root)).lastLoadedUrl
    }

    @Test
    fun theGuaranteeCentreOpensWithTheLearnersTokenDriverAndSubject() {
        val token = runBlocking {
            stub.container.authRepository.loginWithPassword("xueyuan01", "123456")
            // The !! fails the test at once if login left no stored session.
            stub.container.sessionStore.current()!!.accessToken
        }
        val url = loadedUrl {
            ClaimCenterWebScreen(h5BaseUrl = base, accessToken = token, driver = "b", subject = "k4", onBack = {})
        }
        compose.onNodeWithText("不过赔付保障中心").assertExists()
        // Expected: the base, then claim.html with access-token, driver=b and subject=k4 as query
        // parameters in that order.
        assertEquals("${base}claim.html?access-token=$token&driver=b&subject=k4", url)
    }

    @Test
    fun theClaimAgreementOpensOnTheH5Base() {
        val url = loadedUrl { ClaimAgreementScreen(h5BaseUrl = base, onBack = {}) }
        compose.onNodeWithText("理赔协议").assertExists()
        assertEquals("${base}lipei.html", url)
    }
}
