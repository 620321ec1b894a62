/*
 * Renders one province row per lazy-list index and reports taps to the city view model through a
 * remembered ProvinceSelectClick. invoke passes the index and composer from the lazy list into the
 * row lambda. The row compares each province with the selected one captured at construction, so a
 * new selection shows only through a new instance. Background comes before clickable and padding
 * after it, so both the fill and the tap area cover the padding.
 */
package cn.elrozo.student.ui.school

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.elrozo.student.data.school.SchoolProvince
import cn.elrozo.student.ui.theme.brandOrange

/**
 * selectedProvince may be null, and then a row is highlighted only if its own id is null.
 */
internal class SchoolProvinceRowContent31(
    private val `$items`: List<SchoolProvince>,
    private val `$selectedProvince`: SchoolProvince?,
    private val `$cityViewModel`: SchoolCityViewModel,
    ) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    // One province row, highlighted when it is the selected province.
    private val row: @Composable (Int) -> Unit = { index ->
        val p = `$items`[index]
        val selected = p.id == `$selectedProvince`?.id
        val onClick = remember(`$cityViewModel`, p) {
            // Recreated only when the view model or the province changes.
            ProvinceSelectClick(
                cityViewModel = `$cityViewModel`,
                province = p
            )
        }
        Text(
            text = p.name,
            modifier = Modifier.fillMaxWidth()
                .background(if (selected) Color.White else Color.Transparent)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 16.dp),
            color = if (selected) brandOrange else Color(0xFF333333),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }

    /**
     * p1 and p4 are unused, and the index must lie within items.
     */
    override fun invoke(
        p1: LazyItemScope,
        index: Int,
        p3: Composer,
        p4: Int
    ) {
        // The lazy list passes the composer explicitly, so the row is called in its compiled form.
        @Suppress("UNCHECKED_CAST")
        (row as (Int, Composer, Int) -> Unit).invoke(index, p3, 0)
    }
}
