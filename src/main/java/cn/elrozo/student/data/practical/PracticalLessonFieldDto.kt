/*
 * One field tag entry whose four nullable string properties all default to null.
 */
package cn.elrozo.student.data.practical

data class PracticalLessonFieldDto(
    val field_id: String? = null,
    val title: String? = null,
    val tag: String? = null,
    val logo: String? = null,
)
