/*
 * Snapshot of the field list panel: visibility, subject, loading flag, loaded fields and error
 * message.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalField

data class PracticalFieldsUiState(
    val isOpen: Boolean = false,
    val subject: String = "k2",
    val isLoading: Boolean = true,
    val fields: List<PracticalField> = emptyList(),
    val error: String? = null,
)
