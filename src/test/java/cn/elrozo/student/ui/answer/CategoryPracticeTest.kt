/*
 * Opens AnswerPracticeScreen in Category mode against the stub server, with apiTypeOverride
 * choosing the set type the repository asks for. Each test logs in before showing the screen. A
 * type 1 set loads its questions, and a wrong answer ends up in the server store's errors. A type
 * 2 set shows a refusal with a retry and no question count.
 */
package cn.elrozo.student.ui.answer

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.PracticeMode
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Practise one category set, as the category-answer route opens it. */
@RunWith(RobolectricTestRunner::class)
class CategoryPracticeTest {
    /**
     * Order 0 makes the stub rule the outermost, so it is set up before, and torn down after, the
     * activity and compose rules.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The subject, driver and mode are fixed; only the category and the type override vary per
     * test.
     */
    private fun show(type: Int, categoryId: String) = compose.setContent {
        StudentTheme {
            AnswerPracticeScreen(
                repository = stub.container.theoryRepository,
                key = PracticeKey(subject = "k1", driver = "c", categoryId = categoryId, mode = PracticeMode.Category, apiTypeOverride = type),
                onBack = {},
            )
        }
    }

    @Test
    fun theFreeSkillSetHoldsItsOwnQuestionsAndAWrongAnswerIsKeptAsAnError() {
        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        show(type = 1, categoryId = "201")
        compose.waitForText("饮酒后驾驶机动车", substring = true)
        compose.onNodeWithText("专项练习").assertExists()
        compose.onNodeWithText("共 4 题").assertExists()
        compose.onNodeWithText("错误").performClick()
        compose.waitForText("回答错误，正确答案：A", substring = true)
        compose.onNodeWithText("1/4").assertExists()
        // The error record can reach the store after the result shows on screen, so this polls for
        // up to 5 000 ms until some errors value contains "1003".
        compose.waitUntil(5_000) { stub.server.store.errors.values.any { "1003" in it } }
    }

    @Test
    fun aVipSetIsRefusedToTheUnpaidLearner() {
        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        show(type = 2, categoryId = "2021")
        compose.waitForText("开通VIP后可练习", substring = true)
        compose.onNodeWithText("重试").assertExists()
        // With no node starting "共", the count line never rendered.
        compose.onNodeWithText("共", substring = true).assertDoesNotExist()
    }
}
