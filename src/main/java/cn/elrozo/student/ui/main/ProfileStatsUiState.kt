/*
 * Profile statistics state whose defaults describe loading with nothing shown yet.
 */
package cn.elrozo.student.ui.main

data class ProfileStatsUiState(
    val isLoading: Boolean = true,
    val stats: ProfileDashboardStats? = null,
    val warning: String? = null,
    val error: String? = null,
)
