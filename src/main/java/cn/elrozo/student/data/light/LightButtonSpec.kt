/*
 * Holds a button's key, integer value, internal name and display label.
 */
package cn.elrozo.student.data.light

data class LightButtonSpec(
    val key: String,
    val value: Int,
    val name: String,
    val label: String,
)
