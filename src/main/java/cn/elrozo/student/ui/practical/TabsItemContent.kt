/*
 * Draws one tab per field index: the field's tag in 18sp text above a 28 by 3 dp underline.
 * Tapping the tab passes that field to onSelect. A tab counts as selected when its id equals
 * selectedFieldId, which makes its text bold and paints the underline brandBlue. Other tabs keep a
 * transparent underline.
 */
package cn.elrozo.student.ui.practical

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elrozo.student.data.practical.PracticalField
import cn.elrozo.student.ui.theme.brandBlue

private class TabsItemContent(
    private val items: List<PracticalField>,
    private val selectedFieldId: String,
    private val onSelect: (PracticalField) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val field = items[index]
        val selected = field.id == selectedFieldId
        // clickable comes before padding, so the vertical padding lies inside the tappable area.
        Column(
            modifier = Modifier
                .clickable { onSelect(field) }
                .padding(vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = field.tag,
                fontSize = 18.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
            Spacer(Modifier.height(8.dp))
            // Kept but transparent when unselected, so every tab has the same height and the
            // labels stay aligned whichever tab is selected.
            Box(
                Modifier
                    .width(28.dp)
                    .height(3.dp)
                    .background(if (selected) brandBlue else Color.Transparent),
            )
        }
    }
}
