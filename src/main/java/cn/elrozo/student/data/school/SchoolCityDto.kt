/*
 * Holds a city's id and title, each nullable and null by default.
 */
package cn.elrozo.student.data.school

data class SchoolCityDto(
    val id: String? = null,
    val title: String? = null,
)
