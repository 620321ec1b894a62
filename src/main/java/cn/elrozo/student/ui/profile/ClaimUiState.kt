/*
 * Immutable snapshot of claim submission progress, result text and error text.
 */
package cn.elrozo.student.ui.profile

internal data class ClaimUiState(val isWorking: Boolean = false, val completed: Boolean = false, val showSuccess: Boolean = false, val message: String = "", val error: String = "")
