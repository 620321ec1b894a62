/*
 * Renders one row of the booking list. It looks up the booking by index and disables the card
 * while the list state reports isWorking. It also gives the card a cancel action, remembered per
 * booking, that only marks that booking in cancelTarget.
 */
package cn.elrozo.student.ui.booking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.elrozo.student.data.booking.Booking

private class BookingItemContent(
    private val items: List<Booking>,
    private val state: State<BookingListUiState>,
    private val cancelTarget: MutableState<Booking?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val booking = items[index]
        val enabled = !state.value.isWorking
        val cancel = remember(booking) { CancelBookingAction(booking, cancelTarget) }
        BookingCard(booking, enabled, cancel)
    }
}
