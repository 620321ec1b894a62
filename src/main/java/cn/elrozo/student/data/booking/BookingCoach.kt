/*
 * Coach entry for booking screens; bookingCount is kept as a string.
 */
package cn.elrozo.student.data.booking

data class BookingCoach(
    val id: String,
    val name: String,
    val avatar: String,
    val bookingCount: String,
)
