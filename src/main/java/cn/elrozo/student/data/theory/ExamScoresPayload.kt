/*
 * Envelope of nullable status, message and ExamScoreDto list, each defaulting to null.
 */
package cn.elrozo.student.data.theory

data class ExamScoresPayload(
    val status: Int? = null,
    val data: List<ExamScoreDto>? = null,
    val msg: String? = null,
)
