/*
 * Binds one field to a selection callback, so a no-argument call passes that field on.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalField

private class FieldSelectAction(
    private val onSelect: (PracticalField) -> Unit,
    private val field: PracticalField,
) : () -> Unit {
    override fun invoke() {
        onSelect(field)
    }
}
