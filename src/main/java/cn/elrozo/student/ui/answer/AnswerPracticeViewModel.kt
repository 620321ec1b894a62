package cn.elrozo.student.ui.answer

/**
 * A missing message and a blank message both fall back to the same fixed text.
 */
private fun Throwable.userMessage(): String = message?.ifBlank { "题库请求失败" } ?: "题库请求失败"
