/*
 * Holds a raw score record whose fields are all nullable and default to null.
 */
package cn.elrozo.student.data.theory

data class ExamScoreDto(
    val scores: Int? = null,
    val km: String? = null,
    val span: Long? = null,
    val created_at: Long? = null,
)
