/*
 * Coach list payload; the list itself may be null.
 */
package cn.elrozo.student.data.booking

data class BookingCoachListDto(val list: List<BookingCoachDto>? = null)
