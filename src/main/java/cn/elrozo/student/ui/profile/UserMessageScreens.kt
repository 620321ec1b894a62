/*
 * Renders a student's notice list and the detail of one notice in Compose. The list screen reads
 * loading, error and message state from UserMessageViewModel and read ids from MessageReadStore.
 * Tapping a card saves the read mark first and only then calls onOpenMessage with the notice id,
 * so navigation waits for the save. The detail screen gets its own UserMessageDetailViewModel for
 * each message id and renders the notice body as HTML in a platform TextView. Both screens use
 * MessageError for failures, whose retry button calls back into their view model.
 */
package cn.elrozo.student.ui.profile

import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.user.MessageReadStore
import cn.elrozo.student.data.user.StudentNotice
import cn.elrozo.student.data.user.UserRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.theme.brandOrange
import cn.elrozo.student.ui.theme.pageBackground
import cn.elrozo.student.ui.theme.textSecondary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun UserMessageScreen(
    repository: UserRepository,
    readStore: MessageReadStore,
    onBack: () -> Unit,
    onOpenMessage: (String) -> Unit
) {
    // Without a key, the same owner returns the existing view model on later recompositions, so
    // the factory and its repository are only used on first creation.
    val viewModel: UserMessageViewModel = viewModel(factory = UserMessageViewModel.factory(repository))
    val state by viewModel.state.collectAsState()
    // Starts as an empty set, so every card shows unread until the store's
    // first emission. Collection restarts if a different readStore is passed.
    val readIds by produceState(initialValue = emptySet<String>(), readStore) {
        readStore.readIds.collectLatest { value = it }
    }
    val coroutineScope = rememberCoroutineScope()
    // Holds the text of the last failed read-mark save, shown as the first list item; a blank
    // value hides it.
    var message by remember { mutableStateOf("") }
    // Title of the card being opened; while non-null, further taps are ignored, so only one open
    // runs at a time. Because it is matched by title, every card sharing that title shows the
    // opening label.
    var pendingTitle by remember { mutableStateOf<String?>(null) }

    // Routes the system back gesture to the same callback as the navigation bar's back button.
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        UniNavigationBar(title = "消息通知", onBack = onBack)
        // Branch order matters: loading wins over error and error wins over the list, so a state
        // with isLoading true and an error set still shows the spinner.
        when {
            state.isLoading -> Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator() }
            // orEmpty only satisfies the type, because the delegated state cannot be smart-cast
            // after the null check.
            state.error != null -> MessageError(state.error.orEmpty(), viewModel::retry, Modifier.weight(1f).fillMaxWidth())
            else -> LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                if (message.isNotBlank()) {
                    item {
                        Text(message, color = Color(0xFFD93025), modifier = Modifier.fillMaxWidth().padding(14.dp))
                    }
                }
                // An empty list still shows the failure text above the empty state when one is
                // set.
                if (state.messages.isEmpty()) {
                    item { EmptyState(Icons.Rounded.Notifications, "暂无消息通知", "最新教务与课程通知会显示在这里。", true, Modifier.fillMaxSize()) }
                }
                // Keying by id keeps each item's composition tied to its notice when the list
                // changes; ids must be unique, since LazyColumn rejects duplicate keys.
                items(
                    items = state.messages,
                    key = { it.id }
                ) { messageItem ->
                    UserMessageCard(
                        item = messageItem,
                        isRead = readIds.contains(messageItem.id),
                        isOpening = pendingTitle == messageItem.title,
                        onClick = {
                            if (pendingTitle == null) {
                                // Set before launching, so a second tap during the save finds it
                                // non-null and does nothing.
                                pendingTitle = messageItem.title
                                // Clears any earlier failure before the new attempt.
                                message = ""
                                coroutineScope.launch {
                                    try {
                                        readStore.markRead(messageItem.id)
                                    } catch (e: CancellationException) {
                                        // Cancellation is rethrown so that leaving the
                                        // composition, which cancels this scope, is not shown as a
                                        // failure and skips onOpenMessage.
                                        throw e
                                    } catch (e: Exception) {
                                        // On failure the lock is released, the error is shown, and
                                        // the return stops navigation to the notice.
                                        pendingTitle = null
                                        message = e.message ?: "标记已读失败"
                                        return@launch
                                    }
                                    // Cleared before navigating so the card no longer shows the
                                    // opening label if this screen is shown again.
                                    pendingTitle = null
                                    onOpenMessage(messageItem.id)
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

@Composable
fun UserMessageDetailScreen(
    repository: UserRepository,
    messageId: String,
    onBack: () -> Unit
) {
    // The key includes the message id, so each id gets its own view model; without it a second
    // notice would reuse the first model and its id.
    val viewModel: UserMessageDetailViewModel = viewModel(
        key = "message-$messageId",
        factory = UserMessageDetailViewModel.factory(repository, messageId)
    )
    val state by viewModel.state.collectAsState()
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        UniNavigationBar(title = "消息详情", onBack = onBack)
        when {
            state.isLoading -> Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator() }
            state.error != null -> MessageError(state.error.orEmpty(), viewModel::retry, Modifier.weight(1f).fillMaxWidth())
            // When not loading, without an error and with no notice, only the navigation bar is
            // shown.
            state.notice != null -> {
                // Reads the notice again because the delegated state cannot be smart-cast after
                // the null check.
                val notice = requireNotNull(state.notice)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(18.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        notice.title,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // A blank date is skipped together with its padding, so the body follows the
                    // title directly.
                    if (notice.createdAt.isNotBlank()) {
                        Text(
                            notice.createdAt,
                            color = textSecondary,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(top = 7.dp, bottom = 16.dp)
                        )
                    }
                    // The factory builds the TextView once; update runs again when the notice
                    // changes and re-parses the HTML.
                    AndroidView(
                        modifier = Modifier.fillMaxWidth(),
                        factory = { context ->
                            TextView(context).apply {
                                textSize = 16f
                                setTextColor(android.graphics.Color.rgb(35, 35, 35))
                                setLineSpacing(0f, 1.35f)
                                // Makes links in the parsed HTML respond to taps instead of being
                                // plain styled text.
                                movementMethod = LinkMovementMethod.getInstance()
                            }
                        },
                        update = { text ->
                            text.text = Html.fromHtml(notice.html, Html.FROM_HTML_MODE_COMPACT)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Shows the error text in red with a retry button, filling whatever space the caller's modifier
 * gives it.
 */
@Composable
private fun MessageError(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier.padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = Color(0xFFD93025))
        Button(onClick = onRetry, modifier = Modifier.padding(top = 14.dp)) { Text("重试") }
    }
}

/**
 * The centered flag chooses between centering the content vertically and stacking it from the top;
 * the caller here always passes true.
 */
@Composable
private fun EmptyState(
    icon: ImageVector,
    title: String,
    subtitle: String,
    centered: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier.padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = if (centered) Arrangement.Center else Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(56.dp), tint = Color(0xFFC6CBD4))
        Text(title, modifier = Modifier.padding(top = 14.dp), fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Text(subtitle, modifier = Modifier.padding(top = 6.dp), color = textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/**
 * The status label gives the opening state priority over the read state, while its color depends
 * only on isRead, so an unread card shows the opening label in the brand color.
 */
@Composable
private fun UserMessageCard(
    item: StudentNotice,
    isRead: Boolean,
    isOpening: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.White).clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 17.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = item.title, fontWeight = FontWeight.Medium, maxLines = 1)
            Text(text = item.createdAt, modifier = Modifier.padding(top = 5.dp), color = textSecondary, fontSize = 13.sp)
        }
        // While the read mark is being saved the card shows that it is opening.
        Text(
            text = if (isOpening) "打开中…" else if (isRead) "已读  ›" else "未读  ›",
            color = if (isRead) Color(0xFF606266) else brandOrange
        )
    }
}
