/*
 * Holds notice fields as nullable strings defaulting to null; created_at and msg keep their
 * snake_case names.
 */
package cn.elrozo.student.data.user

data class StudentNoticeDto(
    val id: String? = null,
    val title: String? = null,
    val created_at: String? = null,
    val msg: String? = null,
)
