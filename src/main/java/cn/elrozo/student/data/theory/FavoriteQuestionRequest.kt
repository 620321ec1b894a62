/*
 * Pairs a question id with a km string; both fields are required and non-null.
 */
package cn.elrozo.student.data.theory

data class FavoriteQuestionRequest(
    val id: String,
    val km: String,
)
