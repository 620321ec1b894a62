/*
 * Holds the catalog screen's loading flag, fetched items and optional error message.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalItem

data class PracticalCatalogUiState(
    val isLoading: Boolean = true,
    val items: List<PracticalItem> = emptyList(),
    val error: String? = null
)
