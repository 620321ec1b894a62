/*
 * Exercises the login screen against the stub server in both of its modes, phone with SMS code and
 * account with password, plus the terms row. openLogin composes the screen before each test, type
 * fills a field by position, login taps the login button, and storedUser checks the outcome on
 * both sides: the session the app stored and the server user that token belongs to. The loggedIn
 * and policyOpened counters count the two callbacks.
 */
package cn.elrozo.student.ui.auth

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** LoginScreen on container.authRepository, as the login destination calls it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule(order = 0)
    val activityRule = ComponentActivityRule()

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule(order = 2)
    val stub = StubServerRule()

    /**
     * Counters start at zero in each test, since JUnit makes a new instance for each.
     */
    private var loggedIn = 0
    private var policyOpened = 0

    @Before
    fun openLogin() {
        composeRule.setContent {
            StudentTheme {
                LoginScreen(
                    repository = stub.container.authRepository,
                    onBack = {},
                    onPolicy = { policyOpened++ },
                    onAgreement = {},
                    onLoggedIn = { loggedIn++ },
                )
            }
        }
    }

    /** Types into the form's first (phone / account) or second (code / password) field. */
    private fun type(field: Int, text: String) =
        composeRule.onAllNodes(hasSetTextAction())[field].performTextInput(text)

    private fun login() = composeRule.onNodeWithText("登 录").performClick()

    /** The user the server holds for the session the app stored, or null when none is stored. */
    private fun storedUser() = runBlocking { stub.container.sessionStore.session.first() }
        ?.let { stub.server.store.userByToken(it.accessToken) }

    @Test
    fun logsInWithPhoneAndSmsCode() {
        type(0, "13700137000")
        composeRule.onNodeWithText("获取验证码").performClick()
        composeRule.waitUntilShown("验证码已发送")
        // Uses the code the stub issued for this number, read after the sent message has appeared.
        type(1, stub.smsCode("13700137000"))
        // The terms box must be ticked before login, as the refusal test shows.
        composeRule.onNodeWithText("我已阅读并同意").performClick()
        login()

        // Waits on the plain counter until the success callback has run once.
        composeRule.waitUntilShown { loggedIn == 1 }
        assertEquals("13700137000", storedUser()?.phone)
    }

    @Test
    fun logsInWithAccountAndPassword() {
        composeRule.onNodeWithText("密码登录").performClick()
        type(0, "xueyuan01")
        type(1, "123456")
        composeRule.onNodeWithText("我已阅读并同意").performClick()
        login()

        composeRule.waitUntilShown { loggedIn == 1 }
        assertEquals("xueyuan01", storedUser()?.username)
    }

    /** Measured with real fonts on a 360dp phone of xxhdpi density, where the terms row is too wide for one line. */
    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePrivacyPolicyOpensFromTheTermsRowAt360dp() {
        // At this width the terms row wraps, and the policy link must still receive the tap.
        composeRule.onNodeWithText("《隐私政策》").performClick()
        assertEquals(1, policyOpened)
    }

    @Test
    fun refusesUntickedTermsAWrongCodeAndAWrongPassword() {
        type(0, "13700137000")
        composeRule.onNodeWithText("获取验证码").performClick()
        composeRule.waitUntilShown("验证码已发送")
        val code = stub.smsCode("13700137000")
        type(1, code)
        // Terms not ticked yet, so the screen refuses with the terms message.
        login()
        composeRule.waitUntilShown("请阅读并同意用户协议和隐私政策")

        composeRule.onNodeWithText("我已阅读并同意").performClick()
        // The extra 9 makes the entered code differ from the one sent.
        type(1, "9")
        login()
        composeRule.waitUntilShown("验证码错误")

        // After the mode switch the same field indexes serve account and password.
        composeRule.onNodeWithText("密码登录").performClick()
        type(0, "xueyuan01")
        type(1, "654321")
        login()
        composeRule.waitUntilShown("账号或密码错误")

        assertEquals(0, loggedIn)
        // None of the three refusals stored a session.
        assertNull(storedUser())
    }
}
