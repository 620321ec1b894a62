/*
 * Wraps a nullable list of history records, so null differs from empty.
 */
package cn.elrozo.student.data.theory

data class TheoryHistoryPage(
    val list: List<TheoryHistoryDto>? = null
)
