/*
 * Shows the user's bookings as a paged list that is driven by the state of a BookingListViewModel
 * built from the given repository. The screen reads loading, error, message, item and paging flags
 * from that state and picks one of three bodies: a full-area spinner, a full-area error with
 * retry, or the scrolling list. Cancelling is two steps: a card's cancel pill stores the booking
 * in local dialog state, and only confirming the dialog calls the view model's cancel with that
 * booking's id.
 */
package cn.elrozo.student.ui.booking

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.booking.Booking
import cn.elrozo.student.data.booking.BookingRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.theme.brandOrange
import cn.elrozo.student.ui.theme.textSecondary
import coil.compose.AsyncImage

@Composable
fun BookingListScreen(repository: BookingRepository, onBack: () -> Unit, onChooseCoach: () -> Unit) {
    // The factory only runs when the view model is first created for this owner; later
    // recompositions reuse the same instance, so a different repository passed later has no
    // effect.
    val viewModel: BookingListViewModel = viewModel(factory = BookingListViewModel.factory(repository))
    val state by viewModel.state.collectAsState()
    // A non-null value means the confirm dialog is open for that booking. It is held with plain
    // remember, so it survives recomposition but not a configuration change.
    var pendingCancel by remember { mutableStateOf<Booking?>(null) }
    // While state.isWorking is true the system back press is consumed and does nothing.
    BackHandler { if (!state.isWorking) onBack() }

    // This grey matches the fill circle drawn in EmptyState, which relies on it to blend into the
    // page.
    Column(Modifier.fillMaxSize().background(Color(0xFFF3F3F3))) {
        UniNavigationBar(
            title = "返回",
            titleColor = Color(0xFF517FFF),
            onBack = onBack,
            leading = {
                Box(
                    Modifier
                        .width(82.dp)
                        .height(32.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(Color(0xFFEE0000))
                        .clickable(onClick = onChooseCoach),
                    Alignment.Center,
                ) { Text("点击约课", color = Color.White, fontSize = 13.sp) }
            },
        )
        // Branch order matters. The full-area spinner and full-area error only appear while no
        // items are loaded. Once items exist, loading moves into the load-more row and errors
        // become a banner above the list.
        when {
            state.isLoading && state.items.isEmpty() -> CenteredBookingState(Modifier.weight(1f).fillMaxWidth()) {
                CircularProgressIndicator()
            }
            // For example, a blank item list with error "timeout" shows that text and a retry
            // button, while the same error with items loaded falls through to the list.
            state.error.isNotBlank() && state.items.isEmpty() -> CenteredBookingState(Modifier.weight(1f).fillMaxWidth()) {
                Text(state.error, color = Color(0xFFD93025))
                TextButton(onClick = viewModel::retry) { Text("重试") }
            }
            else -> LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The error wins over the message. The banner is red for an error and brand orange
                // for a plain message.
                if (state.message.isNotBlank() || state.error.isNotBlank()) {
                    item {
                        Text(
                            state.error.ifBlank { state.message },
                            Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                            color = if (state.error.isBlank()) brandOrange else Color(0xFFD93025),
                        )
                    }
                }
                // This is reached only when nothing is loading and there is no error, because
                // those empty cases were handled above. A message banner can still appear above
                // it.
                if (state.items.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { EmptyState("List is empty") }
                    }
                }
                // Item keys come from booking ids. LazyColumn requires them to be unique, and they
                // keep each row's state tied to its booking across reloads. Cards stop accepting
                // cancel taps while a call is working.
                items(state.items, key = { it.id }) { booking ->
                    BookingCard(booking, !state.isWorking) { pendingCancel = booking }
                }
                if (state.hasNext) {
                    item {
                        TextButton(
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.isLoading,
                            onClick = viewModel::loadMore,
                        ) {
                            // Disabling the button and swapping its label for a small spinner
                            // while loading stops repeated loadMore calls.
                            if (state.isLoading) CircularProgressIndicator(Modifier.size(22.dp)) else Text("加载更多")
                        }
                    }
                }
            }
        }
    }

    // Tapping outside does not close the dialog while work is running. Confirm clears the pending
    // booking before calling cancel, so the dialog closes at once.
    pendingCancel?.let { booking ->
        AlertDialog(
            onDismissRequest = { if (!state.isWorking) pendingCancel = null },
            title = { Text("撤销预约") },
            text = { Text("确定撤销该预约吗？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingCancel = null
                        viewModel.cancel(booking.id)
                    },
                ) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { pendingCancel = null }) { Text("取消") }
            },
        )
    }
}

@Composable
internal fun EmptyState(text: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Draws a page outline with two text lines and a magnifying glass over its lower right.
        // Every coordinate is a fraction of the canvas size, so the icon scales with the 58dp box.
        Canvas(Modifier.size(58.dp)) {
            val stroke = 4.dp.toPx()
            val color = Color(0xFFC6CBD4)
            drawRoundRect(
                color = color,
                topLeft = Offset(size.width * 0.18f, size.height * 0.08f),
                size = Size(size.width * 0.55f, size.height * 0.72f),
                cornerRadius = CornerRadius(2.dp.toPx()),
                style = Stroke(stroke),
            )
            drawLine(color, Offset(size.width * 0.3f, size.height * 0.3f), Offset(size.width * 0.61f, size.height * 0.3f), stroke)
            drawLine(color, Offset(size.width * 0.3f, size.height * 0.45f), Offset(size.width * 0.5f, size.height * 0.45f), stroke)
            // The filled circle in the page background colour has a slightly larger radius than
            // the lens ring. It erases the page stroke under the lens before the ring is drawn; at
            // 58dp these are about 14.5dp and 12.8dp.
            drawCircle(Color(0xFFF3F3F3), radius = size.width * 0.25f, center = Offset(size.width * 0.68f, size.height * 0.7f))
            drawCircle(color, radius = size.width * 0.22f, center = Offset(size.width * 0.68f, size.height * 0.7f), style = Stroke(stroke))
            // The handle runs diagonally from lower left to upper right through the lens centre.
            drawLine(color, Offset(size.width * 0.54f, size.height * 0.84f), Offset(size.width * 0.82f, size.height * 0.56f), stroke)
        }
        Text(text, Modifier.padding(top = 18.dp), color = Color(0xFFC6CBD4), fontSize = 16.sp)
    }
}

@Composable
internal fun BookingCard(booking: Booking, cancellable: Boolean, onCancel: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = booking.coachAvatar,
                    contentDescription = "教练头像",
                    modifier = Modifier.size(47.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
                Text(
                    booking.coachName,
                    Modifier.weight(1f).padding(start = 12.dp),
                    fontWeight = FontWeight.Bold,
                )
                // Only status 0 gets the cancel pill. Any other status shows its statusText
                // instead, so it cannot be cancelled from this card.
                if (booking.status == 0) {
                    Text(
                        "撤销",
                        Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFF3875F9))
                            .clickable(enabled = cancellable, onClick = onCancel)
                            .padding(horizontal = 18.dp, vertical = 7.dp),
                        color = Color.White,
                    )
                } else {
                    Text(booking.statusText, color = textSecondary)
                }
            }
            // The hour is padded to two digits, so hour 9 shows as 09:00 and 14 stays 14:00, after
            // the formatted day.
            Text("${booking.day.formatBookingDay()} ${booking.hour.toString().padStart(2, '0')}:00")
            // A blank subject shows "-" and a blank message shows "无", so each label is never
            // followed by nothing.
            Text("科目 ${booking.subjectText.ifBlank { "-" }}")
            Text("留言 ${booking.message.ifBlank { "无" }}", color = textSecondary)
            Text("提交时间 ${booking.createdAt}", color = textSecondary)
        }
    }
}

// Turns an eight-digit day such as 20240105 into 2024-01-05; other values are returned unchanged.
private fun String.formatBookingDay(): String {
    // Only the length is checked, so any eight-character string is split into 4, 2 and 2
    // characters with dashes between them.
    if (length == 8) return "${take(4)}-${substring(4, 6)}-${takeLast(2)}"
    return this
}

@Composable
private fun CenteredBookingState(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // This is used for the full-area loading and error states. The caller's weight modifier makes
    // it take the height left under the navigation bar, and spacedBy with CenterVertically groups
    // the children in the middle with 14dp gaps.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}
