/*
 * Checks the score ranking screen against the stub's seeded ck1 scores, once for a logged-in
 * learner who is on the board and once logged out. showRank composes the screen for k1 with the
 * container's config URLs, and the challenges counter counts onChallenge calls. Ordering is
 * checked by on-screen position rather than by node order.
 */
package cn.elrozo.student.ui.answer

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The score ranking over the stub's seeded ck1 scores (阿杰 100, 小林 96, 小美 90). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ScoreRankScreenTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val composeRule = createComposeRule()

    @get:Rule(order = 2)
    val stub = StubServerRule()

    private var challenges = 0

    private fun showRank() {
        composeRule.setContent {
            StudentTheme {
                ScoreRankScreen(
                    repository = stub.container.theoryRepository,
                    practiceKey = PracticeKey(subject = "k1", driver = "c"),
                    cdnBaseUrl = stub.container.config.cdnBaseUrl,
                    mediaBaseUrl = stub.container.config.mediaBaseUrl,
                    onBack = {},
                    onChallenge = { challenges++ },
                )
            }
        }
    }

    /**
     * Top edge of the node's bounds in root coordinates, ignoring clipping; a smaller value is
     * higher on screen.
     */
    private fun top(text: String) = composeRule.onNodeWithText(text).getUnclippedBoundsInRoot().top

    @Test
    fun ranksTheBestScoresWithTheRankedLearnerOnTheBoard() {
        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        showRank()
        composeRule.waitUntilShown("阿杰")
        composeRule.onNodeWithText("100分").assertExists()
        // A duration is shown in minutes and seconds for one of the rows.
        composeRule.onNodeWithText("30分00秒").assertExists()
        composeRule.onNodeWithText("96分").assertExists()
        composeRule.onNodeWithText("90分").assertExists()
        // Strictly increasing tops mean the scores read 100, 96, 90 from the top down.
        assertTrue(top("阿杰") < top("小林") && top("小林") < top("小美"))
        composeRule.onNodeWithText("已经到底了").assertExists()
        // The logged-in learner is ranked, so the not-on-the-board line is absent.
        composeRule.onNodeWithText("| 还未上榜，继续努力").assertDoesNotExist()
    }

    @Test
    fun aLearnerOffTheBoardIsOfferedTheChallenge() {
        // No login: the learner is off the board, yet the board itself still loads.
        showRank()
        composeRule.waitUntilShown("| 还未上榜，继续努力")
        composeRule.onNodeWithText("小美").assertExists()
        composeRule.onNodeWithText("挑战榜单").performClick()
        // One tap gives exactly one onChallenge call.
        assertEquals(1, challenges)
    }
}
