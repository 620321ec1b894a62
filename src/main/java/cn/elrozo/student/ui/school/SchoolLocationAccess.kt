/*
 * Holds a location point, its loading and message state, and a callback to request location.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.GeoPoint

data class SchoolLocationAccess(
    val point: GeoPoint?,
    val isLoading: Boolean,
    val message: String?,
    val actionLabel: String?,
    val request: () -> Unit,
)
