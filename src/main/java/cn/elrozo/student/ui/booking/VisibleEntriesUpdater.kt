/*
 * Click callback that replaces the shared visible-entries state with one hour's entries, and keeps
 * the previous value when that hour has none.
 */
package cn.elrozo.student.ui.booking

import androidx.compose.runtime.MutableState
import cn.elrozo.student.data.booking.BookingScheduleEntry

internal class VisibleEntriesUpdater(
    private val entries: List<BookingScheduleEntry>,
    private val visibleEntries: MutableState<List<BookingScheduleEntry>>,
) : () -> Unit {
    override fun invoke() {
        if (entries.isNotEmpty()) {
            visibleEntries.value = entries
        }
    }
}
