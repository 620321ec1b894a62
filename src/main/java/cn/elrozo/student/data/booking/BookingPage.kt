/*
 * Pairs one page of Booking items with a flag telling whether another page follows.
 */
package cn.elrozo.student.data.booking

data class BookingPage(
    val items: List<Booking>,
    val hasNext: Boolean,
)
