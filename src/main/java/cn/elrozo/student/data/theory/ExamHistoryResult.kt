/*
 * Wraps a list of ExamScoreItem entries with an optional sync message that defaults to null.
 */
package cn.elrozo.student.data.theory

data class ExamHistoryResult(
    val items: List<ExamScoreItem>,
    val syncMessage: String? = null,
)
