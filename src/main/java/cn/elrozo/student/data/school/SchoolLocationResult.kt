/*
 * Three outcomes of a school location lookup: Success carries a GeoPoint, while Unavailable and
 * ServiceDisabled carry no data.
 */
package cn.elrozo.student.data.school

sealed interface SchoolLocationResult {
    data class Success(val point: GeoPoint) : SchoolLocationResult

    data object Unavailable : SchoolLocationResult

    data object ServiceDisabled : SchoolLocationResult
}
