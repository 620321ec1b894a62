/*
 * Nullable form of a lesson's details; every field defaults to null, so any can be omitted.
 */
package cn.elrozo.student.data.practical

data class PracticalLessonDetailDto(
    val id: String? = null,
    val title: String? = null,
    val path_url: String? = null,
    val colls: List<PracticalLessonDto>? = null,
)
