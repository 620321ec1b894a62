/*
 * Pairs a school's id, name and logo URL with a GeoPoint location.
 */
package cn.elrozo.student.data.school

data class NearbySchool(
    val id: String,
    val name: String,
    val logoUrl: String,
    val location: GeoPoint,
)
