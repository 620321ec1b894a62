/*
 * Mirrors one entry of the list fields() returns; every property is nullable and defaults to null.
 */
package cn.elrozo.student.data.practical

data class PracticalFieldDto(
    val id: String? = null,
    val title: String? = null,
    val tag: String? = null,
    val logo: String? = null,
)
