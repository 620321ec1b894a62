/*
 * Booking creation body; snake_case names such as coach_id become the JSON keys sent.
 */
package cn.elrozo.student.data.booking

data class BookingCreateRequest(
    val day: String,
    val hour: Int,
    val coach_id: String,
    val km: Int,
    val msg: String,
)
