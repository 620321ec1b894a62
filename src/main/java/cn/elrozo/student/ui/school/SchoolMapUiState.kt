/*
 * Holds the map screen state: city, location and nearby schools. It starts uninitialized and
 * loading, with PracticalSelectionStore's default city and no location.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.school.GeoPoint
import cn.elrozo.student.data.school.NearbySchool

data class SchoolMapUiState(
    val initialized: Boolean = false,
    val isLoading: Boolean = true,
    val cityId: String = PracticalSelectionStore.DEFAULT_CITY_ID,
    val location: GeoPoint? = null,
    val schools: List<NearbySchool> = emptyList(),
    val error: String? = null,
)
