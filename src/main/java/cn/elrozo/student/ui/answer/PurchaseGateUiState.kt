/*
 * Holds the loading and error flags for VIP status, purchased lessons and content modules, tracked
 * separately for each.
 */
package cn.elrozo.student.ui.answer

data class PurchaseGateUiState(
    val isLoading: Boolean = true,
    val hasVip: Boolean = false,
    val purchasedLessonIds: Set<String> = emptySet(),
    val error: String? = null,
    val isContentLoading: Boolean = true,
    val contentModuleIds: Set<Int> = emptySet(),
    val contentError: String? = null,
)
