/*
 * Every coach field here is nullable, teach_age is a String rather than an Int, and tags are
 * SchoolTagDto objects rather than strings.
 */
package cn.elrozo.student.data.school

data class SchoolCoachDto(
    val id: String? = null,
    val head_portrait: String? = null,
    val realname: String? = null,
    val nickname: String? = null,
    val teach_age: String? = null,
    val tags: List<SchoolTagDto>? = null,
)
