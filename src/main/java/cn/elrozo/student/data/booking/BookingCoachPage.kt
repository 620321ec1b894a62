/*
 * One page of coaches plus a flag telling whether another page follows.
 */
package cn.elrozo.student.data.booking

data class BookingCoachPage(
    val items: List<BookingCoach>,
    val hasNext: Boolean,
)
