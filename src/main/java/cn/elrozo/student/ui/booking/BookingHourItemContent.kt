/*
 * Renders one hour cell of a lazy grid. It maps the grid index to an hour, reads that hour's
 * entries from the current UI state, and gives the card a click callback that copies those entries
 * into the shared visible-entries state.
 */
package cn.elrozo.student.ui.booking

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.elrozo.student.data.booking.BookingScheduleEntry

internal class BookingHourItemContent(
    private val items: List<Int>,
    private val stateDelegate: State<BookingScheduleUiState>,
    private val visibleEntriesDelegate: MutableState<List<BookingScheduleEntry>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val hour = items[index]
        val entries = stateDelegate.value.schedule[hour] ?: emptyList()
        // Keyed on entries, so a new callback is built only when this hour's list changes.
        val onVisibleChanged = remember(entries) {
            VisibleEntriesUpdater(entries, visibleEntriesDelegate)
        }
        BookingHourCard(
            hour = hour,
            items = entries,
            onClick = onVisibleChanged,
        )
    }
}
