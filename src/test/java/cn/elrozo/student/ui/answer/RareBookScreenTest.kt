/*
 * Checks that the rare-book gate sends a logged-out tap on its open button to login, and after
 * login sends the same tap to buy while the papers stay hidden. The loggedIn flag is Compose
 * state, so flipping it recomposes the already composed screen with the new value instead of
 * composing it a second time.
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
import cn.elrozo.student.ui.theme.StudentTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The secret papers behind the gate, as the stub's unpaid learner sees them. */
@RunWith(RobolectricTestRunner::class)
class RareBookScreenTest {
    /**
     * Unlike the exam test, here the stub server rule is the outermost, ahead of the activity and
     * compose rules.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun thePapersStayLockedAndOpeningAsksForLoginThenForPayment() {
        val calls = mutableListOf<String>()
        // Compose state, so the assignment further down reaches the composed screen.
        var loggedIn by mutableStateOf(false)
        compose.setContent {
            StudentTheme {
                RareBookScreen(
                    purchaseRepository = stub.container.purchaseRepository,
                    subject = "k1",
                    driver = "c",
                    loggedIn = loggedIn,
                    onBack = { calls += "back" },
                    onLogin = { calls += "login" },
                    onBuy = { calls += "buy" },
                    onPractice = { paper -> calls += "practice $paper" },
                )
            }
        }
        compose.onNodeWithText("立即开通").performClick()
        // Logged out, the tap reaches only onLogin.
        assertEquals(listOf("login"), calls)

        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        // The stub login finishes before the flag flips, so a session exists when the screen sees
        // the new value.
        loggedIn = true
        // The new gate hides the button while it asks the server and shows it again with its answer.
        compose.waitForIdle()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("立即开通").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("立即开通").performClick()
        // Being logged in but unpaid does not list the papers.
        compose.onNodeWithText("密卷一").assertDoesNotExist()
        assertEquals(listOf("login", "buy"), calls)
    }
}
