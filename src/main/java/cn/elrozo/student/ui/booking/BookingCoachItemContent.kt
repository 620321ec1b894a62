/*
 * Renders one coach row of a lazy list as a BookingCoachCard. The card gets callbacks that open
 * that coach's schedule by id, or store the coach as the current selection in shared state.
 */
package cn.elrozo.student.ui.booking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.elrozo.student.data.booking.BookingCoach

internal class BookingCoachItemContent(
    private val items: List<BookingCoach>,
    private val onOpenSchedule: (String) -> Unit,
    private val bookingCoachState: MutableState<BookingCoach>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val coach = items[index]
        // Keyed on both the callback and the coach, so the lambda is rebuilt only when either one
        // changes.
        val openSchedule: () -> Unit = remember(onOpenSchedule, coach) { { onOpenSchedule(coach.id) } }
        val selectCoach: () -> Unit = remember(coach) {
            {
                bookingCoachState.value = coach
            }
        }
        BookingCoachCard(
            coach,
            openSchedule,
            selectCoach
        )
    }
}
