/*
 * Shows a student's wrong-answer list or favorites list for one practice key, and lets the student
 * switch between the two with a top segmented control or a horizontal swipe. HistoryScreen gets a
 * HistoryViewModel, collects its state and draws one of four things: a spinner, a retry panel, an
 * empty hint or the card list. Mode changes, retries and deletions all go back through the view
 * model, and the start button hands the current mode to the caller. HistoryCard draws one entry,
 * and toPlainText strips HTML from question titles before they are shown.
 */
package cn.elrozo.student.ui.answer

import android.text.Html
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.PracticeMode
import cn.elrozo.student.data.theory.TheoryHistoryItem
import cn.elrozo.student.data.theory.TheoryRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.theme.brandBlue
import cn.elrozo.student.ui.theme.textSecondary

private val HistoryBackground = Color(0xFFF0F4F8)

@Composable
fun HistoryScreen(
    repository: TheoryRepository,
    practiceKey: PracticeKey,
    mode: PracticeMode = PracticeMode.Error,
    onBack: () -> Unit,
    onStartPractice: (PracticeMode) -> Unit
) {
    // The key holds driver, subject and the starting mode, so each practice key and starting mode
    // gets its own view model. Later tab switches go through selectMode inside that same instance,
    // so they do not change the key.
    val viewModel: HistoryViewModel = viewModel(
        key = "history-${practiceKey.driver}-${practiceKey.subject}-${mode.wireValue}",
        factory = HistoryViewModel.factory(repository, practiceKey, mode)
    )
    val state by viewModel.state.collectAsState()
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Color.White).navigationBarsPadding()) {
        UniNavigationBar(
            onBack = onBack,
            titleContent = {
                Row(
                    Modifier
                        .height(32.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFFF1F5F9))
                        .padding(2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each tab compares its mode with state.mode, not with the mode parameter, so
                    // the highlight follows switches made after the screen opened.
                    listOf(
                        PracticeMode.Error to "我的错题",
                        PracticeMode.Favorite to "我的收藏"
                    ).forEach { (value, label) ->
                        val selected = state.mode == value
                        Box(
                            Modifier
                                .width(84.dp)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(14.dp))
                                .background(if (selected) Color.White else Color.Transparent)
                                .clickable { viewModel.selectMode(value) },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                label,
                                color = if (selected) Color(0xFF111111) else Color(0xFF64748B),
                                fontSize = 14.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                            )
                        }
                    }
                }
            }
        )
        // pointerInput is keyed on state.mode, so the gesture detector restarts after every mode
        // change and begins from a fresh drag total.
        Box(
            Modifier
                .fillMaxSize()
                .background(HistoryBackground)
                .pointerInput(state.mode) {
                    // Holds the total horizontal movement of one gesture; it is reset on drag
                    // start so earlier swipes do not add up.
                    var horizontalDrag = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { horizontalDrag = 0f },
                        onHorizontalDrag = { _, dragAmount -> horizontalDrag += dragAmount },
                        onDragEnd = {
                            when {
                                // The 80 threshold is in raw pixels, not dp. A 100-pixel drag to
                                // the left gives -100, which is below -80, so the favorites tab
                                // opens; a 50-pixel drag either way changes nothing. A swipe to
                                // the right opens the error tab.
                                horizontalDrag < -80f -> viewModel.selectMode(PracticeMode.Favorite)
                                horizontalDrag > 80f -> viewModel.selectMode(PracticeMode.Error)
                            }
                        }
                    )
                }
        ) {
            // Order sets priority: loading beats error and error beats empty, so existing items
            // are hidden while a load runs or after it fails.
            when {
                state.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // error was just checked to be non-null; orEmpty gives a String without relying on
                // a smart cast of the state property.
                state.error != null -> HistoryErrorState(
                    state.error.orEmpty(),
                    viewModel::retry,
                    Modifier.align(Alignment.Center)
                )
                state.items.isEmpty() -> Column(
                    Modifier.align(Alignment.Center).padding(horizontal = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        if (state.mode == PracticeMode.Error) "当前还没有错题记录" else "当前还没有收藏题目",
                        color = Color(0xFF64748B),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "也可以点击顶部标签切换查看" + if (state.mode == PracticeMode.Error) "收藏" else "错题",
                        color = Color(0xFF94A3B8),
                        fontSize = 13.sp
                    )
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 7.dp, top = 15.dp, end = 7.dp, bottom = 80.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    // Lazy list keys must not repeat, so question ids must be unique in the list.
                    // Keys follow questionId, but the number shown is the position plus one, so
                    // cards below a removed item renumber.
                    itemsIndexed(state.items, key = { _, item -> item.questionId }) { index, item ->
                        HistoryCard(
                            index = index + 1,
                            item = item,
                            isErrorMode = state.mode == PracticeMode.Error,
                            isDeleting = state.removingId == item.questionId,
                            onDelete = { viewModel.remove(item.questionId) }
                        )
                    }
                }
            }
            // This check sits outside the when above, so the button depends only on whether items
            // exist. The list's 80 dp bottom padding leaves room for it: a 52 dp button raised 26
            // dp reaches 78 dp from the bottom.
            if (state.items.isNotEmpty()) {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 26.dp)
                        .width(305.dp)
                        .height(52.dp)
                        .background(brandBlue, RoundedCornerShape(27.dp))
                        .clickable { onStartPractice(state.mode) },
                    contentAlignment = Alignment.Center
                ) {
                    Text("开始练习", color = Color.White, fontSize = 19.sp)
                }
            }
        }
    }
    // Drawn after the column, so it floats above the whole screen. Dismissing and confirming both
    // call clearMessage, and the dialog stays up while state.message is non-null.
    state.message?.let {
        AlertDialog(
            onDismissRequest = viewModel::clearMessage,
            confirmButton = { TextButton(onClick = viewModel::clearMessage) { Text("确定") } },
            text = { Text(it) }
        )
    }
}

@Composable
@Suppress("UnusedPrivateMember")
private fun HistoryHeader(onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(46.dp).padding(horizontal = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Canvas(
            Modifier
                .size(24.dp)
                .clickable(onClick = onBack)
        ) {
            // The two strokes form a left-pointing chevron that meets at 35% of the width and half
            // the height. On the 24 dp canvas the tip sits about 8.4 dp from the left edge, and
            // each arm ends at 66% of the width.
            drawLine(Color(0xFF303133), Offset(size.width * 0.66f, size.height * 0.20f), Offset(size.width * 0.35f, size.height * 0.50f), 2.dp.toPx(), StrokeCap.Round)
            drawLine(Color(0xFF303133), Offset(size.width * 0.35f, size.height * 0.50f), Offset(size.width * 0.66f, size.height * 0.80f), 2.dp.toPx(), StrokeCap.Round)
        }
    }
}

/**
 * Draws one entry as a numbered title, the question type, an optional error count and a delete
 * button. index is already one-based when it arrives here.
 */
@Composable
internal fun HistoryCard(
    index: Int,
    item: TheoryHistoryItem,
    isErrorMode: Boolean,
    isDeleting: Boolean,
    onDelete: () -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(5.dp))
            .padding(horizontal = 10.dp, vertical = 15.dp)
    ) {
        // The title is HTML-stripped first and then clamped to two lines, so the ellipsis applies
        // to the visible text rather than to the markup.
        Text(
            text = "$index." + item.title.toPlainText(),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontSize = 13.sp,
            lineHeight = 19.5.sp,
            fontWeight = FontWeight.Medium,
            color = Color(0xFF333333)
        )
        Spacer(Modifier.height(12.5.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.type.label + "题", color = brandBlue, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            // The count appears only in error mode and only when the item has one, so favorites
            // never show it even if the value is set.
            if (isErrorMode && item.errorCount != null) {
                Text(
                    text = "错误次数：${item.errorCount}次",
                    modifier = Modifier.padding(start = 20.dp),
                    color = Color(0xFFFF5656),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            Spacer(Modifier.weight(1f))
            // While deleting, the button fades to 55% alpha and its click is disabled, so the same
            // card cannot start a second removal.
            Box(
                Modifier
                    .width(52.dp)
                    .height(24.dp)
                    .background(Color(0xFFFF5151).copy(alpha = if (isDeleting) 0.55f else 1f), RoundedCornerShape(8.dp))
                    .clickable(enabled = !isDeleting, onClick = onDelete),
                contentAlignment = Alignment.Center
            ) {
                Text(if (isDeleting) "删除中" else "删除", color = Color.White, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun HistoryErrorState(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = textSecondary)
        Spacer(Modifier.height(12.dp))
        Button(onClick = onRetry) { Text("重试") }
    }
}

/**
 * Flag 0 is the legacy mode, which turns entities into characters and drops tags; trim then
 * removes line breaks that block tags leave at the ends. For example, "<p>A &amp; B</p>" becomes
 * "A & B".
 */
private fun String.toPlainText() = Html.fromHtml(this, 0).toString().trim()
