/*
 * Pairs a booking id string with an integer status value.
 */
package cn.elrozo.student.data.booking

data class BookingStatusRequest(
    val id: String,
    val status: Int,
)
