/*
 * Renders the province at a given index as a picker row with no subtitle. The row is selected when
 * the province's id equals the selector state's selectedProvinceId.
 */
package cn.elrozo.student.ui.light

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.*
import cn.elrozo.student.data.light.LightProvince

internal class ProvinceItemRow(
    private val items: List<LightProvince>,
    private val stateInlined: LightFieldSelectorState,
    private val onSelectProvinceInlined: (LightProvince) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val province = items[index]
        PickerOptionRow(
            title = province.name,
            subtitle = null,
            selected = province.id == stateInlined.selectedProvinceId,
            onClick = remember(onSelectProvinceInlined, province) {
                SelectProvinceAction(
                    onSelectProvince = onSelectProvinceInlined,
                    province = province,
                )
            },
        )
    }
}
