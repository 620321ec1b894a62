/*
 * Non-null booking record: coach details, a numeric status beside its display text, and a
 * day-and-hour slot.
 */
package cn.elrozo.student.data.booking

data class Booking(
    val id: String,
    val coachName: String,
    val coachAvatar: String,
    val status: Int,
    val statusText: String,
    val day: String,
    val hour: Int,
    val subjectText: String,
    val message: String,
    val createdAt: String,
)
