/*
 * Holds one history record; every field is nullable and defaults to null.
 */
package cn.elrozo.student.data.theory

data class TheoryHistoryDto(
    val id: String? = null,
    val lilun_id: String? = null,
    val title: String? = null,
    val type: String? = null,
    val nums: Int? = null
)
