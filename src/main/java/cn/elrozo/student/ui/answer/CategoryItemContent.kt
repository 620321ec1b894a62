/*
 * Renders one row of a lazy category list and highlights the row whose id equals
 * selectedCategoryId in the observed SkillsUiState. A tap sends the row's category to
 * SkillsViewModel through SelectCategoryAction. The resulting selection change flows back through
 * the state and moves the highlight.
 */
package cn.elrozo.student.ui.answer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elrozo.student.data.theory.TheoryCategory
import cn.elrozo.student.ui.theme.brandBlue

private class CategoryItemContent(
    private val items: List<TheoryCategory>,
    private val skillsViewModel: SkillsViewModel,
    private val state: State<SkillsUiState>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val category = items[index]
        // Reading state.value during composition subscribes each row, so every row recomposes when
        // the selected id changes.
        val selected = category.id == state.value.selectedCategoryId
        // Keyed on the view model and category, so the click object survives recomposition and is
        // rebuilt only when either changes.
        val onClick = remember(skillsViewModel, category) {
            SelectCategoryAction(skillsViewModel, category)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .background(if (selected) Color.White else Color(0xFFF5F7FB))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            if (selected) {
                // 选中分类左侧的指示条
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .width(3.5.dp)
                        .height(22.dp)
                        .background(brandBlue, RoundedCornerShape(2.dp))
                )
            }
            // Text color and weight follow the same selected flag as the background and the
            // indicator bar.
            Text(
                text = category.title,
                color = if (selected) brandBlue else Color(0xFF333333),
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
