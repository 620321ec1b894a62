/*
 * Holds the state of the school lead form, covering driver-type loading and submission.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.SchoolDriverType

/**
 * Drivers start out loading, and load and submit errors are kept in separate fields.
 */
data class SchoolLeadUiState(
    val isLoadingDrivers: Boolean = true,
    val isSubmitting: Boolean = false,
    val submitted: Boolean = false,
    val drivers: List<SchoolDriverType> = emptyList(),
    val driversError: String? = null,
    val submitError: String? = null,
)
