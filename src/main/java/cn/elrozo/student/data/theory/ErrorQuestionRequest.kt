/*
 * Pairs a question id with a km string; both fields are required and non-null.
 */
package cn.elrozo.student.data.theory

data class ErrorQuestionRequest(
    val id: String,
    val km: String,
)
