/*
 * Holds one practical item's screen state; loading starts true, and requiresPurchase starts false.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalItem

data class PracticalContentUiState(
    val isLoading: Boolean = true,
    val requiresPurchase: Boolean = false,
    val item: PracticalItem? = null,
    val error: String? = null
)
