package cn.elrozo.student.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.student.data.school.SchoolSort
import cn.elrozo.student.ui.school.SchoolHomeUiState
import cn.elrozo.student.ui.school.SchoolHomeViewModel
import cn.elrozo.student.ui.school.SchoolLocationAccess

private val SchoolInk = Color(0xFF09264B)
private val SchoolSubInk = Color(0xFF596B81)
private val SchoolActiveBlue = Color(0xFF245BD4)
private val SchoolDivider = Color(0xFFE9EEF4)

/**
 * The tabs are laid out in this list's order.
 */
private val MAIN_SCHOOL_SORTS = listOf(SchoolSort.Overall, SchoolSort.Distance, SchoolSort.Price)

// Header with the sort tabs, then the loading, error, empty or list state with its paging footer.
@Composable
private fun SchoolScreenContent(
    model: SchoolHomeViewModel,
    access: SchoolLocationAccess,
    state: State<SchoolHomeUiState>,
    list: List<String>,
    function: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    end = 12.dp,
                    top = 15.dp,
                    bottom = 11.dp
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "\u7cbe\u9009\u9a7e\u6821",
                color = SchoolInk,
                fontSize = 19.5.sp,
                fontWeight = FontWeight.Bold
            )
            // The weighted spacer pushes the sort tabs to the end of the header row.
            Spacer(
                modifier = Modifier.weight(1f)
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val list2 = MAIN_SCHOOL_SORTS
                val uiState = state.value
                for (sort in list2) {
                    // A tab is highlighted only if its sort equals the state's sort. A sort
                    // outside this list leaves every tab plain.
                    val selected = uiState.sort == sort
                    Column(
                        modifier = (
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable {
                                    // Sorting by distance needs a location first
                                    if (sort == SchoolSort.Distance && access.point == null) {
                                        // The tap only asks for location and does not change the
                                        // sort. Distance becomes selected only on a later tap,
                                        // once a point is set.
                                        access.request()
                                    } else {
                                        model.selectSort(sort)
                                    }
                                }
                        )
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = sort.label,
                            color = if (selected) SchoolActiveBlue else SchoolSubInk,
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                        )
                        Spacer(
                            modifier = Modifier.height(4.dp)
                        )
                        // The underline always takes its 16 by 2.5 dp space and is only
                        // transparent when not selected, so every tab keeps the same height and
                        // the labels stay aligned.
                        Box(
                            modifier = (
                                Modifier
                                    .size(
                                        width = 16.dp,
                                        height = 2.5.dp
                                    )
                                    .clip(CircleShape)
                                    .background(if (selected) SchoolActiveBlue else Color.Transparent)
                            )
                        )
                    }
                }
            }
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = SchoolDivider
        )
        val state2 = state.value
        when {
            // Loading is checked first, so the spinner replaces the whole list while it runs, even
            // if schools or an error are also present.
            state2.isLoading -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    color = SchoolActiveBlue
                )
            }

            // A load error replaces the list only when no schools are loaded. If schools are
            // already present, the same error appears under the list as a footer instead, so a
            // failed page does not hide earlier results.
            state2.error != null && state2.schools.isEmpty() -> SchoolLoadError(
                state.value.error ?: "",
                remember(model) {
                    // The retry callback is remembered per model, for the same stable reference.
                    model::retry
                }
            )

            state2.schools.isEmpty() -> Text(
                text = "\u6682\u65e0\u9a7e\u6821\u6570\u636e",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 42.dp),
                color = SchoolSubInk,
                textAlign = TextAlign.Center
            )

            else -> {
                state.value.schools.forEachIndexed { index, school ->
                    // The first three schools of the overall ranking are highlighted
                    val recommended = state.value.sort == SchoolSort.Overall && index < 3
                    SchoolListItem(
                        school,
                        index + 1,
                        list,
                        recommended,
                        {
                            // Each item opens a route built from its school id. For example, id 42
                            // gives "pages/coachDetail/index?id=42".
                            function("pages/coachDetail/index?id=${school.id}")
                        }
                    )
                }
                if (state.value.hasMore) {
                    Button(
                        onClick = remember(model) {
                            // Remembering the method reference keyed on the model keeps the same
                            // onClick across recompositions. The button is disabled while more
                            // results load, so repeated taps cannot start a second page request.
                            model::loadMore
                        },
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(18.dp),
                        enabled = !state.value.isLoadingMore
                    ) {
                        Text(
                            text = if (state.value.isLoadingMore) "\u52a0\u8f7d\u4e2d" else "\u52a0\u8f7d\u66f4\u591a"
                        )
                    }
                }
                // This footer shows any error left after schools were loaded, typically from a
                // failed next page.
                state.value.error?.let { message ->
                    Text(
                        text = "\u52a0\u8f7d\u66f4\u591a\u5931\u8d25\uff1a$message",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp),
                        color = SchoolSubInk,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
