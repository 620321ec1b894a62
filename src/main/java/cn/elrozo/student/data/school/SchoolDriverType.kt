package cn.elrozo.student.data.school

/**
 * A licence type offered in the lead form; id is sent as driver_type.
 */
data class SchoolDriverType(
    val id: String,
    val name: String,
)
