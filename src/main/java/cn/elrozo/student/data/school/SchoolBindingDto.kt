/*
 * Pairs a nullable id and name, both defaulting to null.
 */
package cn.elrozo.student.data.school

data class SchoolBindingDto(
    val id: String? = null,
    val name: String? = null,
)
