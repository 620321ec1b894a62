/*
 * Binds one field option to a selection callback, giving a no-argument handler that passes it on.
 */
package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightFieldOption

internal class SelectFieldAction(
    private val onSelectField: (LightFieldOption) -> Unit,
    private val option: LightFieldOption,
) : () -> Unit {

    override fun invoke() {
        onSelectField(option)
    }
}
