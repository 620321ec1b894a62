package cn.elrozo.student.ui

import android.net.Uri

private data class PendingPayment(
    val subject: String,
    val lessonId: String = "",
    val fieldId: String = ""
) {
    fun route(): String {
        // Blank ids are dropped, and with none left the route gets no "?".
        val params = buildList {
            if (lessonId.isNotBlank()) add("lessonId=${Uri.encode(lessonId)}")
            if (fieldId.isNotBlank()) add("fieldId=${Uri.encode(fieldId)}")
        }.takeIf { it.isNotEmpty() }?.joinToString(prefix = "?", separator = "&").orEmpty()
        return "payment/$subject$params"
    }
}
