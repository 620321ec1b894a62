/*
 * Shows the practical catalogue for a subject and kind, and checks how a tapped item passes the
 * purchase gate. A paid, logged-in learner opens the item's article id, a logged-out one is sent
 * to login, an unpaid one sees the gate's message, and a failed purchase check keeps items locked.
 * The callbacks write into opened and loginAsked, which the assertions read. The login flag is
 * passed to the screen separately from the stored session, so a test can make the two disagree.
 */
package cn.elrozo.student.ui.practical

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
import cn.elrozo.student.data.practical.PracticalCatalogKind
import cn.elrozo.student.ui.theme.StudentTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The k2/k3 project and basic-operation catalogues, each item behind the purchase gate. */
@RunWith(RobolectricTestRunner::class)
class PracticalCatalogScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val host = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Article id passed to onOpenArticle; stays null while every tap is refused.
     */
    private var opened: String? = null
    /**
     * Times onLogin fired; a logged-out tap raises it once, and taps by a logged-in learner must
     * not.
     */
    private var loginAsked = 0

    private fun login() = runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }

    private fun waitForText(text: String) =
        compose.waitUntil(timeoutMillis = 5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun show(subject: String, kind: PracticalCatalogKind, loggedIn: Boolean) = compose.setContent {
        StudentTheme {
            PracticalCatalogScreen(
                practicalRepository = stub.container.practicalRepository,
                purchaseRepository = stub.container.purchaseRepository,
                subject = subject,
                kind = kind,
                mediaBaseUrl = stub.container.config.mediaBaseUrl,
                isLoggedIn = loggedIn,
                onBack = {},
                onLogin = { loginAsked++ },
                onOpenArticle = { opened = it },
            )
        }
    }

    // The gate is read when the card is tapped; until it has answered a tap does nothing, so the
    // tap is repeated until the expected effect shows.
    private fun tapUntil(title: String, done: () -> Boolean) =
        compose.waitUntil(timeoutMillis = 5_000) { compose.onNodeWithText(title).performClick(); done() }

    @Test
    fun aPaidLearnerOpensAK2ProjectArticle() {
        stub.markPaid("1001")
        login()
        show("k2", PracticalCatalogKind.Project, loggedIn = true)
        waitForText("倒车入库")
        compose.onNodeWithText("项目精讲").assertExists()
        compose.onNodeWithText("曲线行驶").assertExists()
        tapUntil("倒车入库") { opened != null }
        assertEquals("7201", opened)
    }

    @Test
    fun aLoggedOutLearnerIsSentToLoginAndAnUnpaidOneGetsTheGatesMessage() {
        // Held in Compose state, so flipping it later recomposes the same screen as logged in
        // without calling setContent again.
        var loggedIn by mutableStateOf(false)
        compose.setContent {
            StudentTheme {
                PracticalCatalogScreen(
                    practicalRepository = stub.container.practicalRepository,
                    purchaseRepository = stub.container.purchaseRepository,
                    subject = "k3",
                    kind = PracticalCatalogKind.Basic,
                    mediaBaseUrl = stub.container.config.mediaBaseUrl,
                    isLoggedIn = loggedIn,
                    onBack = {},
                    onLogin = { loginAsked++ },
                    onOpenArticle = { opened = it },
                )
            }
        }
        waitForText("上车准备")
        compose.onNodeWithText("基础操作精讲").assertExists()
        // A single tap suffices here, unlike the gated taps below, so the login route does not
        // wait on the purchase check.
        compose.onNodeWithText("上车准备").performClick()
        assertEquals(1, loginAsked)

        login()
        // The session is stored first, then the flag is set, so the gate's purchase query runs
        // with a session.
        loggedIn = true
        tapUntil("上车准备") { compose.onAllNodesWithText("开通VIP后可查看全部基础操作精讲").fetchSemanticsNodes().isNotEmpty() }
        // Dismissing the dialog removes the message and opens nothing; loginAsked stays 1 because
        // the second tap went to the gate, not to login.
        compose.onNodeWithText("知道了").performClick()
        compose.onNodeWithText("开通VIP后可查看全部基础操作精讲").assertDoesNotExist()
        assertNull(opened)
        assertEquals(1, loginAsked)
    }

    @Test
    fun aFailedGateCheckKeepsEveryItemLocked() {
        // Marked logged in, but no session is stored: the server refuses the purchase check.
        stub.markPaid("1001")
        // The flag claims a login, but login() is not called, so no session is stored and the
        // purchase request is refused even though 1001 is marked paid.
        show("k2", PracticalCatalogKind.Project, loggedIn = true)
        waitForText("重试")
        compose.onNodeWithText("权益状态加载失败，已保持锁定", substring = true).assertExists()
        // With the gate failed, a tap neither opens an article, asks for login, nor shows the VIP
        // message.
        compose.onNodeWithText("倒车入库").performClick()
        compose.waitForIdle()
        assertNull(opened)
        assertEquals(0, loginAsked)
        compose.onNodeWithText("开通VIP后可查看全部项目精讲").assertDoesNotExist()
    }
}
