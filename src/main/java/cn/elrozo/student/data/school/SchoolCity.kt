package cn.elrozo.student.data.school

/**
 * Both fields are non-null; the name is SchoolCityDto's title.
 */
data class SchoolCity(
    val id: String,
    val name: String,
)
