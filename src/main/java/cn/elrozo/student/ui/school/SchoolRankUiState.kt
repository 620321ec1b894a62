/*
 * Immutable snapshot of the school ranking screen that the view model replaces or copies on every
 * change. A fresh instance reports loading before any fetch has started.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.school.GeoPoint
import cn.elrozo.student.data.school.School
import cn.elrozo.student.data.school.SchoolSort

/**
 * page is the last page loaded successfully, starting at 1. hasMore comes from the latest result
 * and decides whether loadMore may fetch again.
 */
data class SchoolRankUiState(
    val initialized: Boolean = false,
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val cityId: String = PracticalSelectionStore.DEFAULT_CITY_ID,
    val location: GeoPoint? = null,
    val sort: SchoolSort = SchoolSort.Overall,
    val schools: List<School> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = true,
    val error: String? = null,
)
