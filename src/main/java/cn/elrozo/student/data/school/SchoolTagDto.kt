/*
 * Holds a single optional title string for a school tag, defaulting to null when it is not given.
 */
package cn.elrozo.student.data.school

data class SchoolTagDto(
    val title: String? = null,
)
