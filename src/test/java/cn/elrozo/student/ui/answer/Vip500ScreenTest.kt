/*
 * Checks that the VIP 500 page buttons send a logged-out tap to login and, after login, an unpaid
 * tap to buy. The seeded question counts decide how many page buttons exist, and loggedIn is
 * Compose state, so flipping it recomposes the screen in place. calls records each callback in
 * order.
 */
package cn.elrozo.student.ui.answer

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.ui.theme.StudentTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The VIP 500 pages behind the gate, as the stub's unpaid learner sees them. */
@RunWith(RobolectricTestRunner::class)
class Vip500ScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun thePagesAskALoggedOutLearnerToLogInAndAnUnpaidOneToBuy() {
        val calls = mutableListOf<String>()
        var loggedIn by mutableStateOf(false)
        compose.setContent {
            StudentTheme {
                Vip500Screen(
                    theoryRepository = stub.container.theoryRepository,
                    purchaseRepository = stub.container.purchaseRepository,
                    practiceKey = PracticeKey(subject = "k1", driver = "c"),
                    loggedIn = loggedIn,
                    onBack = { calls += "back" },
                    onLogin = { calls += "login" },
                    onBuy = { calls += "buy" },
                    onPractice = { type, page -> calls += "practice $type/$page" },
                )
            }
        }
        // The seed has 8 must and 5 optional k1 questions, 5 to a page.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("必学题2").fetchSemanticsNodes().isNotEmpty() }
        // 8 must questions at 5 a page make 2 pages, so there is no third button.
        compose.onNodeWithText("必学题3").assertDoesNotExist()
        // 5 optional questions fill exactly 1 page.
        compose.onNodeWithText("选学题1").assertExists()
        compose.onNodeWithText("选学题2").assertDoesNotExist()
        // With this few pages there is no more button.
        compose.onNodeWithText("更多").assertDoesNotExist()
        compose.onNodeWithText("必学题1").performClick()
        compose.onNodeWithText("选学题1").performClick()
        // Both kinds of page send a logged-out learner to login.
        assertEquals(listOf("login", "login"), calls)

        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        loggedIn = true
        // A tap while the gate is still checking does nothing, so tap until it answers.
        compose.waitUntil(5_000) {
            // Each poll taps again; taps made while the gate is checking add nothing, so the loop
            // ends on the first tap that reaches a callback, when calls.size is 3.
            compose.onNodeWithText("必学题1").performClick()
            calls.size == 3
        }
        compose.onNodeWithText("选学题1").performClick()
        // The optional page is tapped after the gate has answered, so both taps reach onBuy.
        assertEquals(listOf("login", "login", "buy", "buy"), calls)
    }
}
