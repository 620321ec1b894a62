/*
 * Renders one row of a lazy list of practical fields, looked up by position, with a two-tap flow
 * shared through selectedId. The first tap on a row stores its id as the selection, and every row
 * reads that to highlight itself. A second tap on the already selected row passes its field to
 * onConfirm.
 */
package cn.elrozo.student.ui.practical

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.student.data.practical.PracticalField

/**
 * Holds no selection state of its own: the caller owns the MutableState, so writing it recomposes
 * every row that reads it.
 */
class PracticalFieldItem(
  private val items: List<PracticalField>,
  private val onConfirm: (PracticalField) -> Unit,
  private val selectedId: MutableState<String?>,
) {

  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // index must lie within items, or the lookup throws.
    val field = items[index]
    val selected = selectedId.value == field.id
    val rowModifier = Modifier.fillMaxWidth().height(54.dp).background(
        if (selected) Color(0xFFF0F6FF) else Color.White
    )
    Row(
        // Tapping the selected field confirms it; tapping another one selects it.
        modifier = rowModifier.clickable { if (selected) onConfirm(field) else selectedId.value = field.id }.padding(horizontal=20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
      // weight(1f) gives the tag the leftover width, so the check mark stays visible and long tags
      // are cut to one ellipsized line.
      Text(
          text = field.tag,
          modifier = Modifier.weight(1f),
          color = if (selected) Color(0xFF245BD4) else Color(0xFF303133),
          fontSize = 16.5.sp,
          fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
      )
      if (selected) Text("✓", color = Color(0xFF245BD4), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
  }
}
