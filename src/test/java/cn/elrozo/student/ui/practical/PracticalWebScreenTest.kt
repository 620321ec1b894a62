/*
 * Shows the H5 practical web screen in coach, light practice and light simulation modes, and
 * checks the URL its WebView loads, including the cases where nothing loads. The screen's inputs
 * are Compose state wrapped in key(), so changing the base, token, field or mode discards the old
 * screen and builds a new one. The URL checks then read from the WebView found in the activity's
 * views. login() copies the stored session's token and device id into these inputs.
 */
package cn.elrozo.student.ui.practical

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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

/** The coach list and the light practice / simulation pages of the H5 site. */
@RunWith(RobolectricTestRunner::class)
class PracticalWebScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val host = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The stub serves plain HTTP, so the app's own HTTPS H5 base stands for the site.
    private val base = BuildConfig.STU_H5_BASE_URL
    /**
     * Starts at the HTTPS base; one test swaps in the stub's plain HTTP address to trigger the
     * HTTPS check.
     */
    private var h5BaseUrl by mutableStateOf(base)
    private var accessToken by mutableStateOf("")
    /**
     * A plain field, not state: it changes only inside login(), before show() composes.
     */
    private var deviceId = ""
    private var fieldId by mutableStateOf("3001")
    private var mode by mutableStateOf(PracticalWebMode.Coach)

    private fun login() = runBlocking {
        stub.container.authRepository.loginWithPassword("xueyuan01", "123456")
        // The non-null assertion fails the test if logging in stored no session.
        val session = stub.container.sessionStore.current()!!
        accessToken = session.accessToken
        deviceId = session.deviceId
    }

    // One screen per opening, as each navigation to the route builds a new one.
    private fun show() = compose.setContent {
        // deviceId is not a key, so changing it alone would not rebuild the screen.
        key(h5BaseUrl, accessToken, fieldId, mode) {
            StudentTheme {
                PracticalWebScreen(
                    h5BaseUrl = h5BaseUrl,
                    accessToken = accessToken,
                    deviceId = deviceId,
                    fieldId = fieldId,
                    mode = mode,
                    onBack = {},
                )
            }
        }
    }

    /**
     * Returns the WebView's last loaded URL once composition is idle, or null when the screen
     * never loaded one.
     */
    private fun loadedUrl(): String? {
        compose.waitForIdle()
        return shadowOf(findWebView(compose.activity.window.decorView)).lastLoadedUrl
    }

    @Test
    fun theCoachListOpensWithTheLearnersTokenAndField() {
        login()
        show()
        compose.onNodeWithText("陪练列表").assertExists()
        assertEquals("${base}train/driving?access_token=$accessToken&fieldid=3001&did=$deviceId", loadedUrl())
    }

    @Test
    fun theLightPracticeAndSimulationPagesOpenForTheField() {
        login()
        mode = PracticalWebMode.LightPractice
        show()
        compose.onNodeWithText("灯光练习").assertExists()
        assertEquals("${base}light-webview?fieldid=3001&access_token=$accessToken&did=$deviceId", loadedUrl())

        // runOnIdle changes the state on the UI thread once idle, and the new key builds a fresh
        // screen in simulation mode.
        compose.runOnIdle { mode = PracticalWebMode.LightVirtual }
        compose.onNodeWithText("灯光模拟").assertExists()
        assertEquals("${base}light-vir?fieldid=3001&access_token=$accessToken&did=$deviceId", loadedUrl())
    }

    @Test
    fun aPlainHttpBaseAMissingLoginOrAMissingFieldLoadsNothing() {
        login()
        h5BaseUrl = stub.server.baseUrl
        show()
        compose.onNodeWithText("H5 地址必须使用 HTTPS").assertExists()
        assertNull(loadedUrl())

        val token = accessToken
        // The base is restored while the token is emptied, so only the missing login can block the
        // load; the saved token restores it next.
        compose.runOnIdle { h5BaseUrl = base; accessToken = "" }
        compose.onNodeWithText("请先登录").assertExists()
        assertNull(loadedUrl())

        compose.runOnIdle { accessToken = token; fieldId = "" }
        compose.onNodeWithText("请先选择考场").assertExists()
        assertNull(loadedUrl())
    }
}
