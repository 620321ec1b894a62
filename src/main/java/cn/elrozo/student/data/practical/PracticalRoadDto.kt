/*
 * Holds a road's title and path2 as optional values, both defaulting to null.
 */
package cn.elrozo.student.data.practical

data class PracticalRoadDto(
    val title: String? = null,
    val path2: String? = null,
)
