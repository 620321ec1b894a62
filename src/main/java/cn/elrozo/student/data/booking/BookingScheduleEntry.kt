/*
 * Holds one schedule entry as four non-null strings, unlike the nullable DTO.
 */
package cn.elrozo.student.data.booking

data class BookingScheduleEntry(
    val studentName: String,
    val subjectText: String,
    val message: String,
    val statusText: String,
)
