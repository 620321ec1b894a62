/*
 * Checks the skills screen's lesson gate: a VIP lesson tap goes to login when logged out and to
 * buy when logged in but unpaid, while the free lesson opens a trial view with no callback. show
 * composes the screen the way the skills route does, and calls records each callback's name in
 * order. A category is opened by tapping its title, then the lesson title inside it is tapped.
 */
package cn.elrozo.student.ui.answer

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pass skills, lesson videos behind the VIP gate, for the stub's unpaid learner. */
@RunWith(RobolectricTestRunner::class)
class SkillsScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val calls = mutableListOf<String>()

    /** As the skills route calls it; vipOnly carries the login flag. */
    private fun show(loggedIn: Boolean) = compose.setContent {
        StudentTheme {
            SkillsScreen(
                theoryRepository = stub.container.theoryRepository,
                purchaseRepository = stub.container.purchaseRepository,
                practiceKey = PracticeKey(subject = "k1", driver = "c"),
                cdnBaseUrl = stub.container.config.cdnBaseUrl,
                vipOnly = loggedIn,
                onBack = { calls += "back" },
                onLogin = { calls += "login" },
                onBuy = { calls += "buy" },
                onPractice = { mode, id -> calls += "practice $mode/$id" },
            )
        }
    }

    @Test
    fun aVipLessonGoesToBuyAndTheFreeLessonPlays() {
        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        show(loggedIn = true)
        compose.waitForText("法规记分技巧")
        // Opens the category so its lessons load; the wait below covers that load.
        compose.onNodeWithText("法规记分技巧").performClick()
        compose.waitForText("记分规则速记")
        compose.onNodeWithText("记分规则速记").performClick()
        // Logged in but unpaid, the VIP lesson reaches onBuy.
        assertEquals(listOf("buy"), calls)

        // The free category is its own one lesson: the second "速记口诀（免费）" is its tile.
        compose.onNodeWithText("速记口诀（免费）").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("速记口诀（免费）").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("速记口诀（免费）")[1].performClick()
        // The free lesson opens its trial view instead of calling back.
        compose.onNodeWithText("免费试学").assertExists()
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.onNodeWithText("免费试学").assertDoesNotExist()
        // Closing the free trial adds no callback.
        assertEquals(listOf("buy"), calls)
    }

    @Test
    fun aLoggedOutLearnerIsSentToLoginForAVipLesson() {
        show(loggedIn = false)
        compose.waitForText("信号标线技巧")
        compose.onNodeWithText("信号标线技巧").performClick()
        compose.waitForText("标线速记")
        compose.onNodeWithText("标线速记").performClick()
        // Logged out, the VIP lesson reaches only onLogin.
        assertEquals(listOf("login"), calls)
        // No VIP lesson view opens either.
        compose.onNodeWithText("VIP 技巧课").assertDoesNotExist()
    }
}
