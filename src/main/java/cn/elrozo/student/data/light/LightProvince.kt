/*
 * Plain value record pairing a province id with its name and short title.
 */
package cn.elrozo.student.data.light

data class LightProvince(
    val id: String,
    val name: String,
    val shortTitle: String
)
