/*
 * Renders one coach's booking schedule as a row of selectable days above a fixed grid of 24 hour
 * cards, all driven by the state flow of a per-coach BookingScheduleViewModel. Day taps go to the
 * view model, which owns loading, error and the hour-to-entries map that the grid reads back.
 * Tapping an hour card copies that hour's entries into local dialog state, and a non-null copy
 * opens a table dialog until it is dismissed. BookingHourCard draws each cell, and dayLabel names
 * each day tab.
 */
package cn.elrozo.student.ui.booking

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.booking.BookingRepository
import cn.elrozo.student.data.booking.BookingScheduleEntry
import cn.elrozo.student.ui.components.UniNavigationBar
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun BookingScheduleScreen(
    repository: BookingRepository,
    coachId: String,
    onBack: () -> Unit,
) {
    // The key includes coachId, so each coach gets its own view model instance in the owner's
    // store, built by the factory from the same repository and coachId.
    val viewModel: BookingScheduleViewModel = viewModel(
        key = "booking-schedule-$coachId",
        factory = BookingScheduleViewModel.factory(repository, coachId),
    )
    val state by viewModel.state.collectAsState()
    // A null value means no dialog is shown. The list is a snapshot taken at tap time, so the
    // dialog does not change if the schedule reloads while it is open.
    var dialogItems by remember { mutableStateOf<List<BookingScheduleEntry>?>(null) }
    // This routes the system back gesture to the same onBack callback as the navigation bar's back
    // button.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(Color(0xFF616161))) {
        UniNavigationBar(onBack, "教练预约列表", "返回", Color(0xFF517FFF))
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .background(Color.White)
                .horizontalScroll(rememberScrollState()),
        ) {
            // The selected tab is found by equality with state.selectedDay. If no day matches,
            // every tab is drawn unselected.
            state.days.forEach { day ->
                val selected = day == state.selectedDay
                Column(
                    Modifier.width(70.5.dp).height(52.dp)
                        .background(if (selected) Color(0xFFEE0000) else Color.White)
                        .clickable { viewModel.selectDay(day) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(dayLabel(day), color = if (selected) Color.White else Color(0xFF303133), fontSize = 14.sp)
                    Text(day.dayOfMonth.toString(), color = if (selected) Color.White else Color(0xFF303133), fontSize = 14.sp)
                }
            }
        }
        when {
            // The branches are checked in order, so loading hides any error, and an error hides
            // the grid.
            state.isLoading -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { CircularProgressIndicator() }
            // Only a non-blank message counts as an error, so an empty or whitespace-only error
            // falls through to the grid.
            state.error.isNotBlank() -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(state.error, color = Color(0xFFD93025))
                // The retry button calls the view model's retry method and does nothing more here.
                TextButton(viewModel::retry) { Text("重试") }
            }
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // All 24 hours are always drawn, even those with no entries. The hour number is
                // the stable item key, and it indexes state.schedule, where a missing hour becomes
                // an empty list.
                items((1..24).toList(), key = { it }) { hour ->
                    BookingHourCard(hour = hour, items = state.schedule[hour].orEmpty()) {
                        // This re-reads the schedule at tap time instead of capturing the card's
                        // list. An hour with no entries still opens the dialog, which then shows
                        // only the header row.
                        dialogItems = state.schedule[hour].orEmpty()
                    }
                }
            }
        }
        // The dismiss request and the confirm button both clear dialogItems, which is the only way
        // the dialog closes.
        dialogItems?.let { items ->
            AlertDialog(
                onDismissRequest = { dialogItems = null },
                confirmButton = { TextButton(onClick = { dialogItems = null }) { Text("确定") } },
                title = { Text("修改预约状态") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(Modifier.fillMaxWidth()) {
                            // The header and every entry row give each of their four cells weight
                            // 1f, so the columns line up at equal widths.
                            listOf("学员", "科目", "留言", "状态").forEach { Text(it, Modifier.weight(1f), fontSize = 13.sp) }
                        }
                        items.forEach { item ->
                            Row(Modifier.fillMaxWidth()) {
                                listOf(item.studentName, item.subjectText, item.message, item.statusText)
                                    .forEach { Text(it, Modifier.weight(1f), fontSize = 12.sp, maxLines = 2) }
                            }
                        }
                    }
                },
            )
        }
    }
}

/**
 * Draws one hour cell that previews at most three entries above a fixed footer with the hour
 * label, plus a count badge.
 */
@Composable
internal fun BookingHourCard(hour: Int, items: List<BookingScheduleEntry>, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(167.5.dp).clip(RoundedCornerShape(5.dp)).background(Color.White).clickable(onClick = onClick),
    ) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the preview area whatever height the 31dp footer leaves inside the
            // 167.5dp card.
            Column(Modifier.weight(1f).fillMaxWidth().padding(5.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Only the first three entries are previewed. The badge below still shows the full
                // count, so five entries display three rows and "5".
                items.take(3).forEach { item ->
                    Column(Modifier.fillMaxWidth().padding(bottom = 3.dp)) {
                        Text("${item.studentName} | ${item.subjectText}", color = Color(0xFF333333), fontSize = 11.sp, maxLines = 1)
                        Text(item.message, color = Color(0xFF999999), fontSize = 10.sp, maxLines = 1)
                    }
                }
            }
            Box(Modifier.fillMaxWidth().height(31.dp).background(Color(0xFF517FFF)), contentAlignment = Alignment.Center) {
                // The hour is not converted to a 12-hour clock. For example, 13 gives the 下午
                // prefix and "13点", while 12 gives the 上午 prefix and "12点".
                Text("${if (hour > 12) "下午" else "上午"}${hour}点", color = Color.White, fontSize = 16.sp)
            }
        }
        // The badge is a sibling of the Column inside the Box, so it overlays the card's top-end
        // corner rather than taking layout space.
        if (items.isNotEmpty()) {
            Box(
                Modifier.align(Alignment.TopEnd).size(20.dp).background(Color(0xFFEE0000), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text(items.size.toString(), color = Color.White, fontSize = 11.sp) }
        }
    }
}

/**
 * The label is worked out again on every recomposition against the device's current date. Today
 * shows a fixed label, and any other day shows its short weekday name in the Chinese locale.
 */
private fun dayLabel(day: LocalDate): String =
    if (day == LocalDate.now()) "今天" else day.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.CHINA)
