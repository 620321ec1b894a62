/*
 * Exam score entry whose fields, including the synced flag, are all required.
 */
package cn.elrozo.student.data.theory

data class ExamScoreItem(
    val score: Int,
    val subject: String,
    val driver: String,
    val elapsedSeconds: Long,
    val createdAtEpochSeconds: Long,
    val synced: Boolean,
)
