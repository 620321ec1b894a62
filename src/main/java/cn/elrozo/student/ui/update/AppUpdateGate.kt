/*
 * Renders an update prompt driven by the view model's state flow, recomposing whenever that state
 * emits. The view model holds the update info, progress, byte counts, error, install message and
 * downloaded file. This composable only reads those values and calls download() or install(). The
 * one piece of local state is the mobile-data confirmation flag, which sends a metered download
 * through a second dialog before download() runs.
 */
package cn.elrozo.student.ui.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.elrozo.student.data.update.AppUpdateInfo

/**
 * 在 App 根部展示更新对话框：
 * - 检测到新版本时弹窗；"立即升级"按钮在下载进行中禁用；
 * - 流量网络下额外弹出二次确认框（通过 remember 管理）；
 * - 下载完成后按钮变为"安装更新"，并展示错误与安装状态信息。
 */
@Composable
fun AppUpdateGate(viewModel: AppUpdateViewModel) {
    val state by viewModel.state.collectAsState()
    // With no update info, the function returns before composing anything, so neither dialog is
    // shown.
    val info: AppUpdateInfo = state.info ?: return

    // Keyed on the version, so when a newer version arrives the flag resets to false instead of
    // carrying over an open confirmation.
    var showMobileConfirm by remember(info.version) { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { /* 不允许跳过更新 */ },
        title = { Text("发现新版本 V${info.version}") },
        text = {
            Column {
                Text("更新内容")
                Text(info.note, modifier = Modifier.padding(top = 8.dp))

                if (state.isDownloading) {
                    val p = state.progress
                    // A null progress means the fraction is unknown, so an indeterminate bar is
                    // drawn; otherwise the determinate bar takes p as a 0..1 fraction.
                    if (p == null) {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                        )
                    } else {
                        LinearProgressIndicator(
                            progress = { p },
                            modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                        )
                    }
                    Text(
                        text = buildString {
                            append("已下载 ")
                            append(state.downloadedBytes.toMegabytes())
                            // The total is appended only when it is known and positive; a null or
                            // 0 total leaves just the downloaded amount, e.g. "已下载 1.50 MB".
                            state.totalBytes?.takeIf { it > 0 }?.let { total ->
                                append(" / ")
                                append(total.toMegabytes())
                            }
                        },
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }

                state.error?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 14.dp),
                        color = Color(0xFFD93025),
                    )
                }

                state.installMessage?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 14.dp),
                        color = Color(0xFF555555),
                    )
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !state.isDownloading, // 下载中禁用
                onClick = {
                    if (state.downloadedFile != null) {
                        // An already downloaded file takes priority, and the early return skips
                        // the download branch below.
                        viewModel.install()
                        return@Button
                    }
                    // 流量网络：弹出二次确认；其他：直接下载
                    if (viewModel.isMeteredNetwork) {
                        // Only opens the confirmation dialog; download() is called from its
                        // confirm button.
                        showMobileConfirm = true
                    } else {
                        viewModel.download()
                    }
                },
            ) {
                Text(if (state.downloadedFile == null) "立即升级" else "安装更新")
            }
        },
        dismissButton = null,
    )

    // 流量网络二次确认对话框
    if (showMobileConfirm) {
        // Back or an outside tap only closes this dialog, and no download starts.
        AlertDialog(
            onDismissRequest = { showMobileConfirm = false },
            title = { Text("确认使用流量下载？") },
            text = { Text("当前正在使用移动数据网络，下载安装包可能产生流量费用。\n是否继续？") },
            confirmButton = {
                Button(onClick = {
                    showMobileConfirm = false
                    viewModel.download()
                }) { Text("确认下载") }
            },
            dismissButton = {
                Button(onClick = { showMobileConfirm = false }) { Text("取消") }
            },
        )
    }
}

/**
 * Divides by 1024 twice, so 1,572,864 bytes gives 1.5 and formats as "1.50 MB".
 */
private fun Long.toMegabytes(): String =
    "%.2f MB".format(this / 1024.0 / 1024.0)
