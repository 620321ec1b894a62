/*
 * Renders one notice row and opens the notice when tapped. The row reads the shared readIds set to
 * pick its read or unread label. A tap claims the shared openingId, saves the read mark through
 * MessageReadStore in the given scope, then calls onOpenMessage. On failure it clears openingId
 * and writes an error into openError. Every row drawn by one instance shares openingId, so one
 * open runs at a time.
 */
package cn.elrozo.student.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.student.data.user.MessageReadStore
import cn.elrozo.student.data.user.StudentNotice
import cn.elrozo.student.ui.theme.brandOrange
import cn.elrozo.student.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class NoticeItem(
    private val items: List<StudentNotice>,
    private val coroutineScope: CoroutineScope,
    private val readStore: MessageReadStore,
    private val onOpenMessage: (String) -> Unit,
    private val readIds: State<Set<String>>,
    private val openingId: MutableState<String?>,
    private val openError: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val notice = items[index]
        // Reading readIds.value during composition subscribes the row, so an update to the set
        // recomposes its label.
        val read = readIds.value.contains(notice.id)
        Row(modifier = Modifier.fillMaxWidth().clickable {
            // Ignore taps while another message is being opened
            if (openingId.value == null) {
                // Clears the previous error so a stale message isn't shown during the new attempt.
                openError.value = ""
                // Set before launching, so a second tap that comes before the coroutine starts
                // still sees a non-null id and is ignored.
                openingId.value = notice.id
                coroutineScope.launch {
                    // runCatching catches every Throwable, including cancellation of the scope,
                    // and sends it to onFailure.
                    runCatching {
                        readStore.markRead(notice.id)
                    }.onSuccess {
                        // Navigation happens only after markRead returns normally.
                        onOpenMessage(notice.id)
                    }.onFailure { error ->
                        openingId.value = null
                        // A null or blank message falls back to fixed text, so openError is
                        // non-empty after any failure.
                        openError.value = error.message?.takeIf { it.isNotBlank() } ?: "消息状态保存失败"
                    }
                }
            }
        }.padding(horizontal = 18.dp, vertical = 17.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the remaining width, which keeps the status label
            // at the end of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = notice.title, fontWeight = FontWeight.Medium, maxLines = 1)
                Text(text = notice.createdAt, modifier = Modifier.padding(top = 5.dp), color = textSecondary, fontSize = 13.sp)
            }
            Text(text = if (read) "已读  ›" else "未读  ›", color = if (read) Color(0xFF606266) else brandOrange)
        }
        HorizontalDivider(color = Color(0xFFF0F0F0))
    }
}
