package cn.elrozo.student.ui.web

import android.webkit.JsResult

/**
 * WebView JS alert / confirm 对话框状态。
 */
private data class WebJsDialogState(
	val message: String,
	val isConfirm: Boolean,
	val result: JsResult,
)
