/*
 * Wraps TheoryHistoryItem entries with an optional sync message that defaults to null.
 */
package cn.elrozo.student.data.theory

data class HistoryResult(
    val items: List<TheoryHistoryItem>,
    val syncMessage: String? = null,
)
