/*
 * Immutable snapshot of the booking list screen: loaded items, last loaded page, whether more
 * exist, busy flags and messages.
 */
package cn.elrozo.student.ui.booking

import cn.elrozo.student.data.booking.Booking

internal data class BookingListUiState(
    val items: List<Booking> = emptyList(),
    val page: Int = 0,
    val hasNext: Boolean = false,
    val isLoading: Boolean = false,
    val isWorking: Boolean = false,
    val message: String = "",
    val error: String = "",
)
