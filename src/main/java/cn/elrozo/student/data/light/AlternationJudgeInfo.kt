/*
 * Holds a count, its required value, and needed and ok flags.
 */
package cn.elrozo.student.data.light

data class AlternationJudgeInfo(
    val needed: Boolean,
    val count: Int,
    val required: Int,
    val ok: Boolean,
)
