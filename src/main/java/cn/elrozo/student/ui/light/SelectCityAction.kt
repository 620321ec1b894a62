/*
 * Binds one city to a selection callback, making a no-argument click handler.
 */
package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightCity

internal class SelectCityAction(
    private val onSelectCity: (LightCity) -> Unit,
    private val city: LightCity,
) : () -> Unit {

    override fun invoke() {
        onSelectCity(city)
    }
}
