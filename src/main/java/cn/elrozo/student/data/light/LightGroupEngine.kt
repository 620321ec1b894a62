/*
 * Builds the light-exam question groups and judges answers to them. buildGroups returns a random
 * group followed by nine numbered groups. Each group comes from buildQuestions, which takes the
 * first sort-1 question, up to five sort-2 questions and the first sort-3 question. The sort-2
 * questions are shuffled by seededShuffle, which is driven by mulberry32. Numbered groups are
 * seeded by hashSeed, so the same field always yields the same groups, while the random group uses
 * a fresh seed. judgeAnswer compares a user's selection and alternation presses against the
 * expanded expected answer. computeVirtualAnswer turns a virtual hardware state into the same
 * light codes, and verifyVirtualAnswer compares those codes with the expected answer.
 */
package cn.elrozo.student.data.light

import kotlin.random.Random

object LightGroupEngine {
    const val RANDOM_GROUP_ID = "random"
    const val GROUP_COUNT = 9
    const val MID_COUNT = 5

    const val LIGHT_NEAR = 1
    const val LIGHT_FAR = 2
    const val LIGHT_POSITION = 3
    const val LIGHT_HAZARD = 4
    const val LIGHT_ALTERNATION = 5
    /**
     * Stands for every light being off; judgeAnswer substitutes it when nothing valid was picked.
     */
    const val OFF_VALUE = 6
    const val LIGHT_LEFT = 7
    const val LIGHT_RIGHT = 8
    const val LIGHT_FOG = 9
    /**
     * A limit of 0, or any negative limit, means any positive number of alternation presses is
     * accepted.
     */
    const val ALTERNATION_UNLIMITED = 0
    const val DEFAULT_LIMITING = 5

    /**
     * Selecting one of these lights through toggleLightSelection clears the others in this set.
     */
    val EXCLUSIVE_LIGHTS = setOf(LIGHT_ALTERNATION, LIGHT_LEFT, LIGHT_RIGHT)

    val LIGHT_BUTTONS = listOf(
        LightButtonSpec("sk", LIGHT_POSITION, "示廓灯", "示廓灯"),
        LightButtonSpec("near", LIGHT_NEAR, "近光灯", "近/前照灯"),
        LightButtonSpec("far", LIGHT_FAR, "远光灯", "远光灯"),
        LightButtonSpec("beam", LIGHT_ALTERNATION, "远近交替", "远近交替"),
        LightButtonSpec("left", LIGHT_LEFT, "左转向灯", "左转向灯"),
        LightButtonSpec("right", LIGHT_RIGHT, "右转向灯", "右转向灯"),
        LightButtonSpec("fog", LIGHT_FOG, "雾灯", "前雾灯"),
        LightButtonSpec("hazard", LIGHT_HAZARD, "危险报警闪光灯", "危险警报灯"),
    )

    val ALTERNATION_LIMIT_KEYS = listOf(
        "alternationCountLimit",
        "alternation_count",
        "alternation_num",
        "alternation_limit",
        "alternation_times",
    )

    // Mulberry32 PRNG: deterministic sequence of doubles in [0, 1) for a given seed.
    internal fun mulberry32(seed: UInt): () -> Double {
        var state = seed
        return {
            state += 0x6d2b79f5u
            // Int arithmetic wraps on overflow, so the steps below behave as 32-bit operations.
            var t = state.toInt()
            t = (t xor (t ushr 15)) * (t or 1)
            t = (t + (t xor (t ushr 7)) * (t or 61)) xor t
            ((t xor (t ushr 14)).toUInt().toDouble() / 4294967296.0)
        }
    }

    // Stable per-field, per-group seed so that numbered groups are reproducible.
    internal fun hashSeed(fieldId: String, groupNo: Int): UInt {
        // A non-numeric field id counts as 0, so its seeds depend only on groupNo.
        val fid = fieldId.trim().toLongOrNull() ?: 0L
        // For example, field "12" and group 3 give 1164 + 23757 + 13 = 24934. toUInt keeps only
        // the low 32 bits of the Long.
        return (fid * 97 + groupNo * 7919L + 13).toUInt()
    }

    internal fun seededShuffle(list: List<LightQuestion>, seed: UInt): List<LightQuestion> {
        // Sorting by numeric id first makes the result independent of input order; ids that are
        // not numeric go last.
        val result = list.sortedBy { it.id.toLongOrNull() ?: Long.MAX_VALUE }.toMutableList()
        val random = mulberry32(seed)
        for (i in result.lastIndex downTo 1) {
            // The coerceIn call keeps j inside 0..i, which the Fisher-Yates swap requires.
            val j = (random() * (i + 1)).toInt().coerceIn(0, i)
            val tmp = result[i]
            result[i] = result[j]
            result[j] = tmp
        }
        return result
    }

    fun buildGroups(fieldId: String, lights: List<LightQuestion>, randomSeed: UInt = Random.nextInt().toUInt()): List<LightGroup> {
        val randomGroup = buildRandomGroup(lights, randomSeed)
        val groups = (1..GROUP_COUNT).map { groupNo ->
            LightGroup(
                id = groupNo.toString(),
                isRandom = false,
                no = groupNo,
                label = "灯光组$groupNo",
                questions = buildQuestions(lights, hashSeed(fieldId, groupNo)),
            )
        }
        // The result holds GROUP_COUNT + 1 groups, and the random group is always at index 0.
        return listOf(randomGroup) + groups
    }

    fun buildRandomGroup(lights: List<LightQuestion>, seed: UInt = Random.nextInt().toUInt()): LightGroup =
        LightGroup(
            id = RANDOM_GROUP_ID,
            isRandom = true,
            no = null,
            label = "随机",
            questions = buildQuestions(lights, seed),
        )

    /**
     * Returns at most 7 questions, and fewer when a sort bucket is short; an empty input gives an
     * empty list.
     */
    private fun buildQuestions(lights: List<LightQuestion>, seed: UInt): List<LightQuestion> {
        val sort1 = lights.filter { it.sort == 1 }.firstOrNull()?.let { listOf(it) }.orEmpty()
        val sort2Pool = lights.filter { it.sort == 2 }
        val sort2 = seededShuffle(sort2Pool, seed).take(MID_COUNT)
        val sort3 = lights.filter { it.sort == 3 }.firstOrNull()?.let { listOf(it) }.orEmpty()
        return sort1 + sort2 + sort3
    }

    fun expandExpectedAnswer(answer: List<Int>): List<Int> {
        val sorted = answer.sorted()
        // A lone far beam is expected together with near beam, so [2] becomes [1, 2], and [5]
        // likewise becomes [1, 5].
        if (sorted.size == 1 && sorted[0] == LIGHT_FAR) return listOf(LIGHT_NEAR, LIGHT_FAR)
        if (sorted.size == 1 && sorted[0] == LIGHT_ALTERNATION) return listOf(LIGHT_NEAR, LIGHT_ALTERNATION)
        return sorted
    }

    fun isAlternationAnswer(answer: List<Int>): Boolean = answer.contains(LIGHT_ALTERNATION)

    fun countAlternationPresses(presses: List<Long>, startedAt: Long, windowMs: Long): Int {
        // A window of 0 or less has no upper bound. Both ends are inclusive, so with start 1000
        // and window 500, presses at 1000 and 1500 both count.
        val end = if (windowMs > 0) startedAt + windowMs else Long.MAX_VALUE
        return presses.count { it >= startedAt && it <= end }
    }

    fun judgeAnswer(
        selected: List<Int>,
        answer: List<Int>,
        answerList: List<Int>,
        alternationCount: Int = 0,
        alternationCountLimit: Int = ALTERNATION_UNLIMITED,
    ): LightJudgeResult {
        // An empty answerList means every light value, including off, is accepted as a choice.
        val allowAll = answerList.isEmpty()
        val expected = answer.sorted()
        val expectedFinal = expandExpectedAnswer(expected)
        val alternationNeeded = isAlternationAnswer(expected)
        val requiredCount = alternationCountLimit.coerceAtLeast(ALTERNATION_UNLIMITED)
        val pressCount = alternationCount.coerceAtLeast(0)
        val alternationOk = if (!alternationNeeded) {
            true
        } else if (requiredCount > 0) {
            // With a limit the press count must match exactly: a limit of 3 passes with 3 presses
            // and fails with 2 or 4.
            pressCount == requiredCount
        } else {
            pressCount > 0
        }
        val mergedSelection = selected.toMutableList()
        // Alternation is pressed rather than toggled, so recorded presses count as having selected
        // it.
        if (alternationNeeded && pressCount > 0 && !mergedSelection.contains(LIGHT_ALTERNATION)) {
            mergedSelection.add(LIGHT_ALTERNATION)
        }
        val picked = mergedSelection
            .filter { allowAll || answerList.contains(it) }
            .sorted()
        val offAllowed = allowAll || answerList.contains(OFF_VALUE)
        val pickedFinal = when {
            picked.isNotEmpty() -> picked
            // An empty pick counts as "all off", so an expected answer of [6] with nothing picked
            // is judged Correct.
            offAllowed -> listOf(OFF_VALUE)
            else -> emptyList()
        }
        val correct = alternationOk && pickedFinal == expectedFinal
        val status = when {
            correct -> LightJudgeStatus.Correct
            // Timeout is reported only for an empty pick that did not match the expected answer.
            picked.isEmpty() -> LightJudgeStatus.Timeout
            else -> LightJudgeStatus.Wrong
        }
        return LightJudgeResult(
            status,
            picked,
            pickedFinal,
            expectedFinal,
            AlternationJudgeInfo(
                needed = alternationNeeded,
                count = pressCount,
                required = requiredCount,
                ok = alternationOk,
            ),
        )
    }

    fun lightName(value: Int): String = when (value) {
        OFF_VALUE -> "关闭所有灯光"
        else -> LIGHT_BUTTONS.firstOrNull { it.value == value }?.name ?: "灯位$value"
    }

    fun formatAnswerText(values: List<Int>): String =
        values.joinToString(" + ") { lightName(it) }.ifBlank { "无" }

    fun formatPickedText(result: LightJudgeResult): String {
        val base = result.values.joinToString(" + ") { lightName(it) }.ifBlank { "未选择" }
        // The press count, and the required count when a limit is set, is appended only for
        // answers that need alternation.
        return if (!result.alternation.needed) {
            base
        } else if (result.alternation.required > 0) {
            "$base（远近交替 ${result.alternation.count}/${result.alternation.required} 次）"
        } else {
            "$base（远近交替 ${result.alternation.count} 次）"
        }
    }

    fun toggleLightSelection(current: List<Int>, value: Int): List<Int> {
        // Alternation is never toggled here, because it is recorded through presses.
        if (value == LIGHT_ALTERNATION) return current
        val idx = current.indexOf(value)
        if (idx >= 0) {
            val next = current.toMutableList()
            next.removeAt(idx)
            return next
        }
        // For example, current [7, 1] with value 8 gives [1, 8], since left and right turn signals
        // exclude each other.
        val base = if (value in EXCLUSIVE_LIGHTS) current.filterNot { it in EXCLUSIVE_LIGHTS } else current
        return base + value
    }

    /**
     * True only when the user is logged in and the info belongs to the same non-blank field, has a
     * lesson and is bought.
     */
    fun is3DUnlocked(loggedIn: Boolean, fieldId: String, info: LightInfo?): Boolean =
        loggedIn && fieldId.isNotBlank() && info != null && info.fieldId == fieldId && info.hasLesson && info.isBuy

    fun computeVirtualAnswer(state: VirtualLightHardwareState): List<Int> {
        val next = ArrayList<Int>()
        // Dial level 1 gives position lights, 2 gives near beam, and any other level gives off.
        when (state.dialLevel) {
            1 -> next.add(LIGHT_POSITION)
            2 -> next.add(LIGHT_NEAR)
            else -> next.add(OFF_VALUE)
        }
        if (state.highBeamMode != 0) next.add(LIGHT_FAR)
        if (state.alternationTriggered) next.add(LIGHT_ALTERNATION)
        // The hazard light takes precedence, and turn signals are ignored while it is on.
        if (state.hazardOn) {
            next.add(LIGHT_HAZARD)
        } else {
            when (state.turnSignal) {
                -1 -> next.add(LIGHT_LEFT)
                1 -> next.add(LIGHT_RIGHT)
            }
        }
        if (state.fogOn) next.add(LIGHT_FOG)
        // Sorting matches the ordering from expandExpectedAnswer so the list comparison in
        // verifyVirtualAnswer works.
        next.sort()
        return next
    }

    fun verifyVirtualAnswer(hardwareState: VirtualLightHardwareState, rawExpected: List<Int>): LightJudgeStatus {
        val currentState = computeVirtualAnswer(hardwareState)
        val expected = expandExpectedAnswer(rawExpected)
        return when {
            currentState.isEmpty() -> LightJudgeStatus.Timeout
            currentState == expected -> LightJudgeStatus.Correct
            else -> LightJudgeStatus.Wrong
        }
    }

    /**
     * Light codes in the order the virtual help steps go through them.
     */
    val VIRTUAL_HELP_STEPS = listOf(LIGHT_POSITION, LIGHT_NEAR, LIGHT_FOG, LIGHT_FAR, LIGHT_ALTERNATION, LIGHT_LEFT, LIGHT_RIGHT, LIGHT_HAZARD)
}
