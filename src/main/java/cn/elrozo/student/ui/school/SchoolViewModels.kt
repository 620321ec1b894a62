/*
 * Uses the throwable's message, or a fixed fallback when it is null or blank.
 */
package cn.elrozo.student.ui.school

fun Throwable.visibleMessage(): String = message?.takeIf { it.isNotBlank() } ?: "驾校数据加载失败"
