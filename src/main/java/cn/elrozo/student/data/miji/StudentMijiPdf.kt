/*
 * Immutable PDF record in which trialPages defaults to 0 when omitted, while every other field
 * must be passed.
 */
package cn.elrozo.student.data.miji

data class StudentMijiPdf(
    val id: Int,
    val title: String,
    val pages: Int,
    val trialPages: Int = 0,
    val unlocked: Boolean,
    val url: String,
)
