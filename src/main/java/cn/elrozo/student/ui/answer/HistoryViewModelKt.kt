/*
 * Turns a throwable into a message for display, with a fallback text.
 */
package cn.elrozo.student.ui.answer

internal fun Throwable.visibleMessage(): String = message.takeUnless { it.isNullOrBlank() } ?: "记录请求失败"
