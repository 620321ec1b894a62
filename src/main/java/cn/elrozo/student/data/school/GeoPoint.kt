package cn.elrozo.student.data.school

/**
 * A position in degrees; latitude comes first, as in the lat/lon query pairs.
 */
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
)
