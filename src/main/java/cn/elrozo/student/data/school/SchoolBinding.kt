package cn.elrozo.student.data.school

/**
 * A school the user can bind to; both fields are non-null, unlike SchoolBindingDto.
 */
data class SchoolBinding(
    val id: String,
    val name: String,
)
