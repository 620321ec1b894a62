/*
 * Exam stats with span and count, both nullable and defaulting to null.
 */
package cn.elrozo.student.data.user

data class ProfileExamStatsDto(
    val span: Double? = null,
    val count: Int? = null,
)
