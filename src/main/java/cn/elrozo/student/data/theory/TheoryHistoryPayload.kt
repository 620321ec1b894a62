/*
 * Pairs a status code and message with an optional page of records.
 */
package cn.elrozo.student.data.theory

data class TheoryHistoryPayload(
    val status: Int? = null,
    val data: TheoryHistoryPage? = null,
    val msg: String? = null
)
