/*
 * Binds one province to a selection callback, giving a no-argument handler that passes it on.
 */
package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightProvince

internal class SelectProvinceAction(
    private val onSelectProvince: (LightProvince) -> Unit,
    private val province: LightProvince,
) : () -> Unit {

    override fun invoke() {
        onSelectProvince(province)
    }
}
