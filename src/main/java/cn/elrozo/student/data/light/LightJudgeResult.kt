/*
 * Bundles a judge verdict with its picked, value and answer lists.
 */
package cn.elrozo.student.data.light

data class LightJudgeResult(
    val status: LightJudgeStatus,
    val picked: List<Int>,
    val values: List<Int>,
    val answer: List<Int>,
    val alternation: AlternationJudgeInfo,
)
