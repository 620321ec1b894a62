/*
 * Draws one grid cell for a theory category: a fixed-height rounded tile showing the category's
 * title. Tapping it runs a click handler built by categoryClickAction from the login flag, access
 * gate, video state holders and login, buy and practice callbacks. The grid calls invoke with each
 * index into items. The handler is built once per set of remember keys and reused across
 * recompositions.
 */
package cn.elrozo.student.ui.answer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.student.data.theory.TheoryCategory

/** LazyVerticalGrid items 的单元格内容：单个技巧分类卡片 */
private class SkillsItemContent(
    private val items: List<TheoryCategory>,
    private val skillsViewModel: SkillsViewModel,
    private val allowedVideoBases: List<TheoryCategory>,
    private val onPractice: (String, String) -> Unit,
    private val loggedIn: Boolean,
    private val gate: State<ContentAccessGate>,
    private val onLogin: () -> Unit,
    private val onBuy: () -> Unit,
    private val videoError: MutableState<String?>,
    private val videoLesson: MutableState<TheoryCategory?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // Takes the category at this index from items, so the index must lie within items.
        val cat = items[index]
        // The clip comes before background so the fill follows the 10dp corners, and the border
        // then draws the same radius on top of the fill.
        val tileModifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF6F8FC))
            .border(1.dp, Color(0xFFE6ECF5), RoundedCornerShape(10.dp))
        // Recomputed only when one of these keys changes. The gate is keyed by its State holder,
        // so a change in its value alone keeps the existing handler.
        val onClick = remember(
            skillsViewModel,
            cat,
            allowedVideoBases,
            onPractice,
            loggedIn,
            gate,
            onLogin,
            onBuy,
        ) {
            // The tile's click behaviour comes entirely from categoryClickAction; this cell only
            // passes its result to clickable.
            categoryClickAction(
                category = cat,
                loggedIn = loggedIn,
                onLogin = onLogin,
                onBuy = onBuy,
                skillsViewModel = skillsViewModel,
                allowedVideoBases = allowedVideoBases,
                onPractice = onPractice,
                videoError = videoError,
                videoLesson = videoLesson,
                gate = gate,
            )
        }
        // Padding is applied after clickable, so the whole tile, margin included, takes taps while
        // the text keeps 10dp from each side.
        Box(
            modifier = tileModifier
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Only a free category titled "免费" is relabelled "免费技巧体验". Any other title, including
            // "免费" on a paid category, is shown as is on a single line.
            Text(
                text = if (cat.free && cat.title == "免费") "免费技巧体验" else cat.title,
                color = Color(0xFF1F2329),
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}
