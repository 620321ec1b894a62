/*
 * Robolectric tests render WishWebScreen inside the app theme and check which URL its WebView
 * loads, read from the Robolectric shadow's lastLoadedUrl. The rules run in order: stub server
 * first, then the activity rule, then the Compose rule, so logging in against the stub works
 * before any content is set. Each test logs in to get a real access token and passes it with an H5
 * base. An HTTPS base loads the wish path with the token as a query parameter, while a plain-HTTP
 * base shows an error text and loads nothing.
 */
package cn.elrozo.student.ui.knowledge

import android.view.View
import androidx.activity.ComponentActivity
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
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The wish tree page, the H5 site's wish page opened with the learner's token. */
@RunWith(RobolectricTestRunner::class)
class WishWebScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Captures the composition's host View so findWebView can search that tree. waitForIdle lets
     * the WebView be created and its load requested before the caller reads the shadow.
     */
    private fun show(h5BaseUrl: String, accessToken: String): View {
        lateinit var root: View
        compose.setContent {
            root = LocalView.current
            StudentTheme { WishWebScreen(h5BaseUrl = h5BaseUrl, accessToken = accessToken, onBack = {}) }
        }
        compose.waitForIdle()
        return root
    }

    /**
     * Logs in through the container's repository so the session store holds a token. The !! fails
     * the test at once if the login left no session.
     */
    private fun login(): String = runBlocking {
        stub.container.authRepository.loginWithPassword("xueyuan01", "123456")
        stub.container.sessionStore.current()!!.accessToken
    }

    @Test
    fun theWishPageOpensOnTheH5BaseWithTheLearnersToken() {
        val token = login()
        // The stub serves plain HTTP, so the app's own HTTPS H5 base stands for the site.
        val root = show(BuildConfig.STU_H5_BASE_URL, token)
        compose.onNodeWithText("许愿树").assertExists()
        assertEquals("${BuildConfig.STU_H5_BASE_URL}wish?accessToken=$token", shadowOf(findWebView(root)).lastLoadedUrl)
    }

    @Test
    fun aBaseThatIsNotHttpsLoadsNothing() {
        val root = show(stub.server.baseUrl, login())
        compose.onNodeWithText("H5 地址未配置或不是 HTTPS").assertExists()
        // A null URL shows that no load was requested at all, not just that a different URL was
        // loaded.
        assertNull(shadowOf(findWebView(root)).lastLoadedUrl)
    }
}
