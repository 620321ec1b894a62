/*
 * Checks where the real-exam gate's start button leads and which screen orientation the gate
 * requests. showGate composes the screen once with loggedIn, a Compose state field, so later flips
 * recompose it. Every start tap goes through startWhenTheGateHasAnswered, because the button only
 * acts once it is enabled. The taps list records which callback each start tap reached, in order.
 */
package cn.elrozo.student.ui.answer

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The real-exam simulation gate. The screen's isVip parameter is what the NavHost fills
 * with the login state (it reaches PurchaseGateViewModel's loggedIn and openPremium's loggedIn).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class RealExamIntroScreenTest {
    @get:Rule(order = 0)
    val activityRule = ComponentActivityRule()

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule(order = 2)
    val stub = StubServerRule()

    private val taps = mutableListOf<String>()
    /**
     * Compose state rather than a plain var, so setting it after setContent reaches the composed
     * screen.
     */
    private var loggedIn by mutableStateOf(false)

    private fun showGate() {
        composeRule.setContent {
            StudentTheme {
                RealExamIntroScreen(
                    purchaseRepository = stub.container.purchaseRepository,
                    subject = "k1",
                    isVip = loggedIn,
                    onBack = {},
                    onLogin = { taps += "login" },
                    onBuy = { taps += "buy" },
                    onStart = { taps += "start" },
                )
            }
        }
    }

    private fun startWhenTheGateHasAnswered() {
        // Waits for the button to be both shown and enabled, which is how the test knows the
        // gate's check has finished.
        composeRule.waitUntilShown(hasText("开始考试") and isEnabled())
        composeRule.onNodeWithText("开始考试").performClick()
    }

    @Test
    fun loggedOutLearnerIsSentToLoginAndTheUnpaidOneToBuy() {
        showGate()
        // The gate requests landscape before any tap.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, composeRule.activity.requestedOrientation)
        startWhenTheGateHasAnswered()
        assertEquals(listOf("login"), taps)

        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        loggedIn = true
        composeRule.waitForIdle()
        // The same button, once the gate has checked again for a logged-in but unpaid learner, now
        // calls onBuy.
        startWhenTheGateHasAnswered()
        assertEquals(listOf("login", "buy"), taps)
    }

    @Test
    fun paidLearnerStartsTheExamInPortrait() {
        // Marked paid before login and before composing, so the gate's first check already sees a
        // paid learner.
        stub.markPaid("1001")
        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        loggedIn = true
        showGate()
        startWhenTheGateHasAnswered()
        assertEquals(listOf("start"), taps)
        // Starting switches the requested orientation to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, composeRule.activity.requestedOrientation)
    }
}
