/*
 * Click handler that only stores its booking in cancelTarget; nothing is cancelled here.
 */
package cn.elrozo.student.ui.booking

import androidx.compose.runtime.MutableState
import cn.elrozo.student.data.booking.Booking

internal class CancelBookingAction(
    private val booking: Booking,
    private val cancelTarget: MutableState<Booking?>,
) : () -> Unit {
    override fun invoke() {
        cancelTarget.value = booking
    }
}
