package cn.elrozo.student.ui.booking

import cn.elrozo.student.data.booking.Booking

/**
 * Returns null for every booking, whatever its fields hold.
 */
internal object NullItemKey : Function1<Booking, Nothing?> {
    override fun invoke(booking: Booking): Nothing? = null
}
