/*
 * Wraps a list of booking entries that stays null, not empty, when absent.
 */
package cn.elrozo.student.data.booking

data class BookingListDto(
    val list: List<BookingDto>? = null,
)
