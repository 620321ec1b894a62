/*
 * Holds loading flag, optional catalog and error text for the VIP 500 screen.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.Vip500Catalog

data class Vip500UiState(val isLoading: Boolean = true, val catalog: Vip500Catalog? = null, val error: String? = null)
