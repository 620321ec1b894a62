package cn.elrozo.student.data.light

import cn.elrozo.student.data.light.LightJudgeStatus.Correct
import cn.elrozo.student.data.light.LightJudgeStatus.Timeout
import cn.elrozo.student.data.light.LightJudgeStatus.Wrong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** LightGroupEngine.judgeAnswer: the rules a light group's answers are judged by. */
class LightGroupEngineTest {
    private val all = (1..9).toList()

    private fun judge(selected: List<Int>, answer: List<Int>, answerList: List<Int> = all, count: Int = 0, limit: Int = 0) =
        LightGroupEngine.judgeAnswer(selected, answer, answerList, count, limit)

    @Test
    fun rightWrongAndTimeout() {
        assertEquals(Correct, judge(listOf(1), listOf(1)).status)
        // A lone far beam also expects the near beam; the order of the picks does not matter.
        assertEquals(Wrong, judge(listOf(2), listOf(2)).status)
        assertEquals(Correct, judge(listOf(2, 1), listOf(2)).status)
        assertEquals(Wrong, judge(listOf(1, 9), listOf(1)).status)
        assertEquals(Timeout, judge(emptyList(), listOf(1)).status)
        // Nothing on is the answer "all lights off".
        assertEquals(Correct, judge(emptyList(), listOf(6)).status)
    }

    @Test
    fun onlyTheFieldsAnswerValuesAreJudged() {
        val list = listOf(1, 2, 3, 4)
        // Fog (9) is not judged at this field; without 6 an empty pick is no answer.
        assertEquals(Correct, judge(listOf(1, 9), listOf(1), list).status)
        assertEquals(Timeout, judge(emptyList(), listOf(6), list).status)
        // An empty answer list judges every value.
        assertEquals(Wrong, judge(listOf(1, 9), listOf(1), emptyList()).status)
    }

    @Test
    fun alternationNeedsTheExactCountWithinTheWindow() {
        val alt = listOf(LightGroupEngine.LIGHT_ALTERNATION)
        assertEquals(Correct, judge(listOf(1), alt, count = 2, limit = 2).status)
        val short = judge(listOf(1), alt, count = 1, limit = 2)
        assertEquals(Wrong, short.status)
        assertFalse(short.alternation.ok)
        assertEquals(Wrong, judge(listOf(1), alt, count = 3, limit = 2).status)
        // No limit (0 or below): any press passes, none fails.
        assertEquals(Correct, judge(listOf(1), alt, count = 1, limit = 0).status)
        assertEquals(Correct, judge(listOf(1), alt, count = 4, limit = -1).status)
        assertEquals(Wrong, judge(listOf(1), alt, count = 0, limit = 0).status)
        // Presses count from the first one to the end of the question's time limit, both ends included.
        assertEquals(3, LightGroupEngine.countAlternationPresses(listOf(1_000, 3_000, 6_000, 6_001), 1_000, 5_000))
        assertEquals(4, LightGroupEngine.countAlternationPresses(listOf(1_000, 3_000, 6_000, 6_001), 1_000, 0))
    }
}
