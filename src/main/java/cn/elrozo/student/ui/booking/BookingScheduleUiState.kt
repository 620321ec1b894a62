/*
 * Immutable snapshot of the booking screen: the selectable days, the chosen day, entries grouped
 * by hour, and load status with error text.
 */
package cn.elrozo.student.ui.booking

import cn.elrozo.student.data.booking.BookingScheduleEntry
import java.time.LocalDate

internal data class BookingScheduleUiState(
    val days: List<LocalDate>,
    val selectedDay: LocalDate,
    val schedule: Map<Int, List<BookingScheduleEntry>> = emptyMap(),
    val isLoading: Boolean = false,
    val error: String = "",
)
