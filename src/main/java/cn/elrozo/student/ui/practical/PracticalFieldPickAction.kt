/*
 * Tap handler for a field list. Tapping an unselected field stores its id as the selection, and
 * tapping the field that is already selected confirms it through onConfirm.
 */
package cn.elrozo.student.ui.practical

import androidx.compose.runtime.MutableState
import cn.elrozo.student.data.practical.PracticalField

private class PracticalFieldPickAction(
    private val isSelected: Boolean,
    private val onConfirm: (PracticalField) -> Unit,
    private val field: PracticalField,
    private val selectedIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (isSelected) onConfirm(field) else selectedIdState.value = field.id
    }
}
