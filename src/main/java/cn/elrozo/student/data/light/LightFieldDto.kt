/*
 * Field transfer record whose three properties are all nullable and default to null.
 */
package cn.elrozo.student.data.light

data class LightFieldDto(
    val id: String? = null,
    val name: String? = null,
    val tag: String? = null
)
