/*
 * Mirrors one schedule entry with snake_case nullable string fields, each defaulting to null.
 */
package cn.elrozo.student.data.booking

data class BookingScheduleEntryDto(
    val nickname: String? = null,
    val km_txt: String? = null,
    val msg: String? = null,
    val status_txt: String? = null,
)
