/*
 * Holds one immutable snapshot of the school home screen: the articles and schools shown, the
 * chosen city, an optional location, the sort order, the paging position and any error.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.school.GeoPoint
import cn.elrozo.student.data.school.School
import cn.elrozo.student.data.school.SchoolArticle
import cn.elrozo.student.data.school.SchoolSort

/**
 * Defaults give the first-load state: loading on page 1, more pages assumed, default city, Overall
 * sort and no error.
 */
data class SchoolHomeUiState(
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val articles: List<SchoolArticle> = emptyList(),
    val schools: List<School> = emptyList(),
    val cityId: String = PracticalSelectionStore.DEFAULT_CITY_ID,
    val cityName: String = PracticalSelectionStore.DEFAULT_CITY_NAME,
    val location: GeoPoint? = null,
    val sort: SchoolSort = SchoolSort.Overall,
    val page: Int = 1,
    val hasMore: Boolean = true,
    val error: String? = null,
)
