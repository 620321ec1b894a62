/*
 * Renders one entry of a lazy list of cities as a picker row, marked selected when its id equals
 * state.selectedCityId, and hands that city to onSelectCity on click.
 */
package cn.elrozo.student.ui.light

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.elrozo.student.data.light.LightCity

internal class LightFieldPickerCityItem(
    private val items: List<LightCity>,
    private val state: LightFieldSelectorState,
    private val onSelectCity: (LightCity) -> Unit,
) {
    @Composable
    internal fun LazyItemScope.Item(index: Int) {
        // Indexes items directly, so index must lie within items' bounds.
        val city = items[index]
        PickerOptionRow(
            city.fullName,
            null,
            city.id == state.selectedCityId,
            onClick = remember(onSelectCity, city) { { onSelectCity(city) } },
        )
    }
}
