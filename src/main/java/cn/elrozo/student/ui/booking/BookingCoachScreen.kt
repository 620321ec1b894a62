/*
 * Shows a paged list of coaches and lets the user book one through a dialog. A view model built
 * from the repository holds the loading, paging, error and submit state. This screen renders that
 * state and sends retry, loadMore and create calls back to it. The coach picked for booking lives
 * only in local composition state and decides whether the form dialog is open. When the view model
 * reports a created booking, the screen shows its message as a toast and calls onBooked.
 */
package cn.elrozo.student.ui.booking

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.booking.BookingCoach
import cn.elrozo.student.data.booking.BookingRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import coil.compose.AsyncImage
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

@Composable
fun BookingCoachScreen(repository: BookingRepository, onBack: () -> Unit, onOpenSchedule: (String) -> Unit, onBooked: () -> Unit) {
    // The factory passes the repository in, and viewModel() returns the same instance across
    // recompositions for the current owner, so paging progress survives them.
    val viewModel: BookingCoachViewModel = viewModel(factory = BookingCoachViewModel.factory(repository))
    val state by viewModel.state.collectAsState()
    var selectedCoach by remember { mutableStateOf<BookingCoach?>(null) }
    val context = LocalContext.current
    // Keyed on the boolean, so the effect runs again only when created changes; the if skips the
    // run where it changes back to false.
    LaunchedEffect(state.created) { if (state.created) { Toast.makeText(context, state.message, Toast.LENGTH_SHORT).show(); onBooked() } }
    // While a request is in flight, system back is ignored.
    BackHandler { if (!state.isWorking) onBack() }
    Column(Modifier.fillMaxSize().background(Color(0xFFF3F3F3))) {
        UniNavigationBar(onBack = onBack, backText = "返回", backgroundColor = Color(0xFF517FFF))
        // Branch order matters: the full-screen spinner and the full-screen error appear only
        // while there are no coaches. Loading further pages or failing after data exists keeps the
        // list on screen.
        when {
            state.isLoading && state.coaches.isEmpty() -> BookingCoachCenter(Modifier.weight(1f).fillMaxWidth()) { CircularProgressIndicator() }
            state.error.isNotBlank() && state.coaches.isEmpty() -> BookingCoachCenter(Modifier.weight(1f).fillMaxWidth()) { Text(state.error, color = Color(0xFFD93025)); Button(onClick = viewModel::retry) { Text("重新加载") } }
            else -> LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A non-blank error with coaches already loaded is shown as the first list row
                // instead of replacing the list.
                if (state.error.isNotBlank()) item { Text(state.error, color = Color(0xFFD93025), modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp)) }
                if (state.coaches.isEmpty()) item { EmptyState("暂无可约教练") }
                // Coach ids become LazyColumn keys, which must be distinct within the list.
                items(state.coaches, key = { it.id }) { coach -> BookingCoachCard(coach, { onOpenSchedule(coach.id) }, { selectedCoach = coach }) }
                // The footer exists only while more pages are reported. It is disabled during
                // loading so repeated taps cannot start overlapping loadMore calls.
                if (state.hasNext) item { TextButton(onClick = viewModel::loadMore, Modifier.fillMaxWidth(), enabled = !state.isLoading) { if (state.isLoading) CircularProgressIndicator(Modifier.size(22.dp)) else Text("加载更多") } }
            }
        }
    }
    // The dialog is open exactly while selectedCoach is non-null. Dismissal is ignored while a
    // request is running, so an in-flight submit keeps its dialog and progress indicator.
    selectedCoach?.let { coach -> BookingCreateDialog(coach, state.isWorking, state.actionError, onDismiss = { if (!state.isWorking) selectedCoach = null }, onSubmit = { day,start,total,message -> viewModel.create(coach.id, day, start, total, message) }) }
}

@Composable
fun BookingCoachCard(coach: BookingCoach, onViewSchedule: () -> Unit, onBook: () -> Unit) {
    // One row per coach: avatar and short name, booking count, then the schedule and booking
    // buttons, which only forward taps to the callbacks.
    Card(Modifier.fillMaxWidth().padding(horizontal = 14.dp), shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.width(60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage(model = coach.avatar, contentDescription = "教练头像", modifier = Modifier.size(47.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                // take(3) keeps at most three characters, so a five-character name shows only its
                // first three; the ellipsis applies only if those three overflow the 60dp column.
                Text(coach.name.take(3), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // weight(1f) gives the count all width left over by the fixed-width avatar column and
            // buttons.
            Text(coach.bookingCount.toString(), Modifier.weight(1f), color = Color(0xFF303133))
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.width(100.dp).height(32.dp).background(Color(0xFF517FFF), RoundedCornerShape(4.dp)).clickable(onClick = onViewSchedule), contentAlignment = Alignment.Center) { Text("查看预约情况", color = Color.White, fontSize = 13.sp, maxLines = 1) }
                Box(Modifier.width(73.dp).height(32.dp).background(Color(0xFFFF6901), RoundedCornerShape(4.dp)).clickable(onClick = onBook), contentAlignment = Alignment.Center) { Text("点击预约", color = Color.White, fontSize = 13.sp, maxLines = 1) }
            }
        }
    }
}

/**
 * Collects day, start hour, subject and message and hands them unvalidated to onSubmit. An
 * untouched form submits an empty day, hour 0 and subject 0. Field state is keyed on coach.id, so
 * a different coach starts with a blank form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BookingCreateDialog(coach: BookingCoach, working: Boolean, actionError: String, onDismiss: () -> Unit, onSubmit: (String, Int, Int, String) -> Unit) {
    // Holds the chosen day as the eight-digit year-month-day text produced by BASIC_ISO_DATE, or
    // empty before a pick.
    var day by remember(coach.id) { mutableStateOf("") }
    var start by remember(coach.id) { mutableStateOf("") }
    var total by remember(coach.id) { mutableIntStateOf(0) }
    var message by remember(coach.id) { mutableStateOf("") }
    // Not keyed on the coach, unlike the form fields.
    var showDatePicker by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("预约 ${coach.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(
                    onClick = { showDatePicker = true },
                    enabled = !working,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(day.toDisplayDay().ifBlank { "选择日期" }) }
                // Non-digits are dropped and only two characters are kept, so typing "9a57" leaves
                // "95"; no range check against hours of the day happens here.
                OutlinedTextField(start, { start = it.filter(Char::isDigit).take(2) }, label = { Text("开始时间/时") }, enabled = !working, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth())
                Text("科目")
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    (1..4).forEach { item -> OutlinedButton({ total = item }, Modifier.weight(1f), enabled = !working) { Text(if (total == item) "$item ✓" else item.toString()) } }
                }
                // take(20) cuts longer input at twenty characters.
                OutlinedTextField(message, { message = it.take(20) }, label = { Text("留言 0-20 字") }, enabled = !working, modifier = Modifier.fillMaxWidth())
                if (actionError.isNotBlank()) Text(actionError, color = Color(0xFFD93025))
            }
        },
        confirmButton = { TextButton(onClick = { onSubmit(day, start.toIntOrNull() ?: 0, total, message) }, enabled = !working) { if (working) CircularProgressIndicator(Modifier.size(20.dp)) else Text("提交") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
    // Everything in this block leaves composition when the picker closes, so today and the picker
    // state are computed afresh on each opening.
    if (showDatePicker) {
        val today = remember { LocalDate.now() }
        // The window is inclusive at both ends, giving fifteen selectable days: today and the next
        // fourteen.
        val lastDay = remember(today) { today.plusDays(14) }
        // DatePicker reports a selection as UTC midnight millis, so the bounds are built the same
        // way and compare directly with its values.
        val firstMillis = remember(today) { today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }
        val lastMillis = remember(lastDay) { lastDay.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }
        // Limiting years to the window's years keeps the year list in step with the selectable
        // days.
        val selectableDates = remember(firstMillis, lastMillis) { object : SelectableDates { override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis in firstMillis..lastMillis; override fun isSelectableYear(year: Int) = year in today.year..lastDay.year } }
        // The picker opens with today selected.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = firstMillis, selectableDates = selectableDates)
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        day = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                            .format(DateTimeFormatter.BASIC_ISO_DATE)
                    }
                    showDatePicker = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("取消") } },
        ) { DatePicker(pickerState) }
    }
}

/**
 * Centers its content both ways and spaces children 14dp apart; used for the full-screen loading
 * and error states.
 */
@Composable private fun BookingCoachCenter(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally, content = content)
}

/**
 * An eight-character value such as "yyyyMMdd" becomes "yyyy-MM-dd". Any other length is returned
 * unchanged, so an empty day stays blank and the button falls back to its prompt.
 */
private fun String.toDisplayDay(): String = if (length == 8) "${take(4)}-${substring(4, 6)}-${takeLast(2)}" else this
