/*
 * Wraps a list of field tag entries; the list itself is nullable and defaults to null.
 */
package cn.elrozo.student.data.practical

data class PracticalLessonFieldsDto(
    val field_tags: List<PracticalLessonFieldDto>? = null,
)
