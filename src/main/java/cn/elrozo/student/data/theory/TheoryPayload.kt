/*
 * Pairs status and message with a string list and an optional question.
 */
package cn.elrozo.student.data.theory

data class TheoryPayload(
    val status: Int? = null,
    val data: List<String>? = null,
    val info: TheoryQuestionDto? = null,
    val msg: String? = null
)
