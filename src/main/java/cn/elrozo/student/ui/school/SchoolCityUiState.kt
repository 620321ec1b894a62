/*
 * Immutable snapshot of the city screen; its defaults describe the loading state before any data
 * arrives.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.SchoolProvince

internal data class SchoolCityUiState(
    val isLoading: Boolean = true,
    val provinces: List<SchoolProvince> = emptyList(),
    val selectedProvinceId: String = "",
    val error: String? = null,
)
