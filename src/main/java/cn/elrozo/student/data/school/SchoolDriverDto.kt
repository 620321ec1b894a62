/*
 * Holds an id and a name, both nullable strings defaulting to null.
 */
package cn.elrozo.student.data.school

data class SchoolDriverDto(
    val id: String? = null,
    val name: String? = null,
)
