/*
 * Turns a throwable into displayable text, using a fallback for blank messages.
 */
@file:JvmName("SkillsViewModelKt")

package cn.elrozo.student.ui.answer

internal fun Throwable.visibleMessage(fallback: String): String = message?.takeIf(String::isNotBlank) ?: fallback
