/*
 * Renders ExamIntroScreen with login state and userJson taken from the container's session store.
 * onStart feeds each chosen exam kind into starts. The first test checks the server scores and
 * nickname, then checks that each start waits on a confirm dialog. The second stops the server
 * before rendering to check the fallback to local history and its dismissible notice.
 */
package cn.elrozo.student.ui.answer

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.PracticeMode
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The mock-exam intro with the learner's score history, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ExamIntroScreenTest {
    /**
     * Here the activity rule is outermost and the stub rule innermost, the reverse of the category
     * test.
     */
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val composeRule = createComposeRule()

    @get:Rule(order = 2)
    val stub = StubServerRule()

    /**
     * One entry per confirmed start, in click order: true for the voice exam, false for the silent
     * one.
     */
    private val starts = mutableListOf<Boolean>()

    private fun showIntro() {
        // The session is read once before setContent, so login must come first; with no session,
        // isLoggedIn is false and userJson null.
        val session = runBlocking { stub.container.sessionStore.current() }
        composeRule.setContent {
            StudentTheme {
                ExamIntroScreen(
                    repository = stub.container.theoryRepository,
                    practiceKey = PracticeKey(subject = "k1", driver = "c", mode = PracticeMode.Exam),
                    isLoggedIn = session != null,
                    userJson = session?.userJson,
                    onBack = {},
                    onStart = { starts += it },
                )
            }
        }
    }

    @Test
    fun listsMyServerScoresAndStartsTheVoiceOrTheSilentExam() {
        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        showIntro()
        // xueyuan01's seeded ck1 scores, and the nickname from the stored profile.
        composeRule.waitUntilShown("96分")
        composeRule.onNodeWithText("88分").assertExists()
        composeRule.onNodeWithText("25分20秒").assertExists()
        composeRule.onNodeWithText("小林").assertExists()

        // Voice start confirmed adds true, silent start cancelled adds nothing, and silent start
        // confirmed adds false, giving [true, false].
        composeRule.onNodeWithText("模拟考试 （有语音有技巧）").performClick()
        composeRule.onNodeWithText("确定").performClick()
        composeRule.onNodeWithText("考场全真模拟考试 （无语音无技巧）").performClick()
        composeRule.onNodeWithText("取消").performClick()
        composeRule.onNodeWithText("考场全真模拟考试 （无语音无技巧）").performClick()
        composeRule.onNodeWithText("确定").performClick()
        assertEquals(listOf(true, false), starts)
    }

    @Test
    fun serverFailureFallsBackToTheLocalHistoryWithANotice() {
        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        // Stopping the server before rendering makes the first score request fail.
        stub.server.stop()
        showIntro()
        composeRule.waitUntilShown("服务器成绩加载失败，当前显示本机记录", substring = true)
        composeRule.onNodeWithText("暂无考试记录，快去挑战一次吧").assertExists()
        composeRule.onNodeWithText("知道了").performClick()
        composeRule.onNodeWithText("服务器成绩加载失败，当前显示本机记录", substring = true).assertDoesNotExist()
    }
}
