/*
 * One lesson entry whose fields are all nullable and default to null, with updated_at as a Long
 * and type_id as an Int.
 */
package cn.elrozo.student.data.practical

data class PracticalLessonDto(
    val id: String? = null,
    val title: String? = null,
    val logo: String? = null,
    val updated_at: Long? = null,
    val field_id: String? = null,
    val type_id: Int? = null,
)
