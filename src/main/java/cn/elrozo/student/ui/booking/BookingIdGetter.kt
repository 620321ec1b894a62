/*
 * Returns a booking's id, as a reusable function object.
 */
package cn.elrozo.student.ui.booking

import cn.elrozo.student.data.booking.Booking

internal object BookingIdGetter : Function1<Booking, String> {
    override fun invoke(booking: Booking): String = booking.id
}
