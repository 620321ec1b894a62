/*
 * Runs the timed k1 exam screen under Robolectric against the stub server, checking what the
 * learner sees, what reaches the server and what is spoken. The expected paper comes from the seed
 * file itself: k1Questions parses it into SeedQuestion values whose answers are option letters,
 * question() matches the numbered stem on screen against them, and choose() taps the letters. Each
 * test composes through showExam, which reads the session before composing, so any login must come
 * first. The exits and upsellTaps counters start at zero in every test because JUnit builds a new
 * instance per test method.
 */
package cn.elrozo.student.ui.answer

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.PracticeMode
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The timed k1 mock exam (13 seeded questions, 1 point each, so 90 cannot be
 * reached and only a failing paper is shown) and its voice mode, against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ExamScreenTest {
    /**
     * JUnit applies lower orders outside higher ones, so the activity rule wraps the compose rule,
     * which wraps the stub server rule.
     */
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val composeRule = createComposeRule()

    @get:Rule(order = 2)
    val stub = StubServerRule()

    private var exits = 0
    private var upsellTaps = 0

    /** A seeded question as a learner sees it: stem, lettered options, the right letters. */
    private class SeedQuestion(val id: String, val stem: String, val options: List<Pair<String, String>>, val answer: Set<String>, val explanation: String) {
        /**
         * The text voice mode is expected to read: the stem, then each option as letter, 、 and
         * text, all joined by 。; a stem S with options A x and B y gives S。A、x。B、y.
         */
        val spoken get() = (listOf(stem) + options.map { "${it.first}、${it.second}" }).joinToString("。")
    }

    private val k1Questions = JsonParser.parseString(File("stubs/seed/theory.json").readText()).asJsonObject
        .getAsJsonArray("questions").map { it.asJsonObject }.filter { it["km"].asString == "k1" }.map { q ->
            val options = listOf("a", "b", "c", "d").mapIndexedNotNull { i, k -> q[k]?.asString?.let { ('A' + i).toString() to it } }
            // Digit answers are 1-based option numbers turned into letters, and other characters
            // stay as they are; "13" becomes {A, C}.
            val answer = q["ans"].asString.map { if (it.isDigit()) ('A' + (it.digitToInt() - 1)).toString() else it.toString() }.toSet()
            SeedQuestion(q["id"].asString, q["question"].asString, options, answer, q["exp"].asString)
        }

    private fun showExam(withVoice: Boolean) {
        val loggedIn = runBlocking { stub.container.sessionStore.current() } != null
        composeRule.setContent {
            StudentTheme {
                ExamScreen(
                    repository = stub.container.theoryRepository,
                    practiceKey = PracticeKey(subject = "k1", driver = "c", mode = PracticeMode.Exam),
                    withVoice = withVoice,
                    onExit = { exits++ },
                    purchaseRepository = stub.container.purchaseRepository,
                    freeOnly = loggedIn,
                    onFinished = { upsellTaps++ },
                )
            }
        }
    }

    /**
     * Waits for question number n and tells which seeded question it is. While the next question
     * loads, the screen keeps the previous one under the new number, so that one doesn't count.
     */
    private fun question(n: Int, previous: SeedQuestion? = null): SeedQuestion {
        var shown: SeedQuestion? = null
        composeRule.waitUntilShown {
            // Substring matching also picks up "11. " when looking for "1. ", but the stem check
            // below compares whole texts, so only an exact "n. stem" matches.
            val texts = composeRule.onAllNodes(hasText("$n. ", substring = true)).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            // The check is by reference, so the question passed as previous is skipped even while
            // its stem is still visible under the new number.
            shown = k1Questions.firstOrNull { it !== previous && "$n. ${it.stem}" in texts }
            shown != null
        }
        return shown!!
    }

    private fun choose(letters: Collection<String>) = letters.forEach { composeRule.onNodeWithText(it).performClick() }

    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test
    fun fullPaperIsSubmittedScoredAndUploaded() {
        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        showExam(withVoice = false)
        var previous: SeedQuestion? = null
        for (n in 1..13) {
            previous = question(n, previous)
            choose(previous.answer)
            // The last question is submitted rather than advanced, so the next button is tapped
            // only on the first twelve.
            if (n < 13) composeRule.onNodeWithText("下一题").performClick()
        }
        composeRule.onNodeWithText("交卷").performClick()
        composeRule.onNodeWithText("未作答题：0题").assertExists()
        // Thirteen right answers at one point each give 13.
        composeRule.onNodeWithText("考试得分：13分").assertExists()
        composeRule.onNodeWithText("确定").performClick()

        composeRule.waitUntilShown("13 分")
        // 90 − 13 = 77 points short of the pass mark.
        composeRule.onNodeWithText("距合格还差 77 分").assertExists()
        composeRule.onNodeWithText("总题数 13 · 正确 13 · 错误 0 · 未答 0").assertExists()
        val uploaded = stub.server.store.exams.filter { it.userId == "1001" && it.km == "ck1" }.map { it.scores }
        // The two earlier entries are already in the stub store for this learner; this paper's 13
        // is appended after them.
        assertEquals(listOf(96, 88, 13), uploaded)
        // A failing paper offers the upsell, which leaves the exam and opens the purchase.
        composeRule.onNodeWithText("¥13.9/月 解锁冲刺包").performClick()
        assertEquals(1 to 1, exits to upsellTaps)
        // The silent exam reads nothing aloud.
        assertTrue(tts().spokenTextList.isEmpty())
    }

    @Test
    fun unansweredQuestionsAreCountedAndAWrongAnswerGoesToTheErrorBook() {
        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        showExam(withVoice = false)
        val first = question(1)
        // Picks the first option whose lone letter differs from the answer set: for answer {B}
        // that is A, and for a multi-letter answer {A, C} it is also A, since {A} is not {A, C}.
        choose(listOf(first.options.map { it.first }.first { setOf(it) != first.answer }))
        composeRule.onNodeWithText("交卷").performClick()
        composeRule.onNodeWithText("总题数：13题").assertExists()
        composeRule.onNodeWithText("未作答题：12题").assertExists()
        composeRule.onNodeWithText("错题数：1题").assertExists()
        composeRule.onNodeWithText("确定").performClick()

        composeRule.waitUntilShown("0 分")
        composeRule.onNodeWithText("距合格还差 90 分").assertExists()
        composeRule.onNodeWithText("总题数 13 · 正确 0 · 错误 1 · 未答 12").assertExists()
        // Below 10 points the score stays on the device; the wrong answer reaches the error book.
        composeRule.onNodeWithText("成绩低于 10 分，按原规则不上传").assertExists()
        // Still only the two entries from before, so nothing was added for the 0-point paper.
        assertEquals(2, stub.server.store.exams.count { it.userId == "1001" && it.km == "ck1" })
        // The error book is keyed by user, then by question id.
        assertEquals(setOf(first.id), stub.server.store.errors["1001"]?.keys)
        composeRule.onNodeWithText("返回首页").performClick()
        assertEquals(1 to 0, exits to upsellTaps)
    }

    @Test
    fun voiceExamReadsEachQuestionAndTheExplanation() {
        showExam(withVoice = true)
        val first = question(1)
        composeRule.waitUntil(5_000) { tts().lastSpokenText == first.spoken }
        composeRule.onNodeWithText("下一题").performClick()
        // The first question is passed as previous because it briefly stays on screen under number
        // 2.
        val second = question(2, first)
        composeRule.waitUntil(5_000) { tts().lastSpokenText == second.spoken }

        composeRule.onNodeWithText("解析").performClick()
        composeRule.onNodeWithText("语音解读").performClick()
        // The explanation is spoken as its plain seed text, without the stem-and-options joining
        // used for questions.
        assertEquals(second.explanation, tts().lastSpokenText)
    }
}
