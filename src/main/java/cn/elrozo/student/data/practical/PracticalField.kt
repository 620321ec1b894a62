/*
 * Holds a field with non-null strings; imageUrl defaults to an empty string when none is given.
 */
package cn.elrozo.student.data.practical

data class PracticalField(
    val id: String,
    val title: String,
    val tag: String,
    val imageUrl: String = "",
)
