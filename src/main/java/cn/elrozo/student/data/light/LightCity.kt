/*
 * Holds a city's id with a short label and full name.
 */
package cn.elrozo.student.data.light

data class LightCity(
    val id: String,
    val label: String,
    val fullName: String,
)
