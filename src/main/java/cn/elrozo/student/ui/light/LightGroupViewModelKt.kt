/*
 * Splits notice text at CRLF, LF or ↵, trims each line and drops blank ones.
 */
package cn.elrozo.student.ui.light

internal fun parseNoticeLines(raw: String): List<String> = raw.split(Regex("""\r\n|\n|↵""")).map { it.trim() }.filter { it.isNotBlank() }
