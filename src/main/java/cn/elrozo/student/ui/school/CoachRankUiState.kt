/*
 * Holds the coach ranking screen's state: the loading flags, the city and optional location, the
 * loaded coaches and the paging position.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.school.GeoPoint
import cn.elrozo.student.data.school.SchoolCoachRank

data class CoachRankUiState(
    val initialized: Boolean = false,
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val cityId: String = PracticalSelectionStore.DEFAULT_CITY_ID,
    val location: GeoPoint? = null,
    val coaches: List<SchoolCoachRank> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = true,
    val error: String? = null,
)
