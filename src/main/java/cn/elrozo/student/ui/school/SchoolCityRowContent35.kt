/*
 * Renders one city row per lazy-list index, with a remembered SaveCityClick2 as its tap handler.
 * invoke receives the index and composer from the lazy list and runs the row lambda, which reads
 * the city, the saving-city id and the selection. Because those states are shared by reference, a
 * save starting or the selection changing recomposes the affected rows.
 */
package cn.elrozo.student.ui.school

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.school.SchoolCity
import cn.elrozo.student.ui.theme.brandOrange
import kotlinx.coroutines.CoroutineScope

/**
 * The index must be within items, or List.get throws.
 */
internal class SchoolCityRowContent35(
    private val `$items`: List<SchoolCity>,
    private val `$coroutineScope`: CoroutineScope,
    private val `$saveCity`: suspend (SchoolCity) -> Unit,
    private val `$onBack`: () -> Unit,
    private val `$savingCityId$delegate`: MutableState<String?>,
    private val `$selection$delegate`: State<PracticalSelection>,
    private val `$saveError$delegate`: MutableState<String?>,
    ) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    // One city row: the name marked while saving or when selected, then a divider.
    private val row: @Composable (Int) -> Unit = { index ->
        val c = `$items`[index]
        val onClick = remember(c, `$coroutineScope`, `$saveCity`, `$onBack`) {
            // Kept across recompositions until the city, scope, saveCity or onBack changes, and it
            // is handed the same saving and error state objects that the label reads.
            SaveCityClick2(
                city = c,
                scope = `$coroutineScope`,
                saveCity = `$saveCity`,
                onBack = `$onBack`,
                savingCityId = `$savingCityId$delegate`,
                saveError = `$saveError$delegate`
            )
        }
        Text(
            text = when (c.id) {
                // Saving wins over selection because of the branch order, and taps stay enabled
                // meanwhile since clickable keeps its default.
                `$savingCityId$delegate`.value -> "${c.name}  保存中…"
                // Reached only when the city is not being saved, so the check mark appears only on
                // a selected city that is not being saved.
                `$selection$delegate`.value.cityId -> "${c.name}  ✓"
                else -> c.name
            },
            color = if (c.id == `$selection$delegate`.value.cityId) brandOrange else Color(0xFF333333),
            modifier = Modifier.fillMaxWidth()
                .clickable(
                    onClick = onClick
                ).padding(horizontal = 20.dp, vertical = 16.dp)
        )
        HorizontalDivider(
            color = Color(0xFFF3F3F3)
        )
    }

    /**
     * p1 and p4 are ignored, and 0 for the change flags means the row cannot skip based on an
     * unchanged index.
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
