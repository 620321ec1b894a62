/*
 * Holds the booking screen state for one coach and reloads the schedule when the selected day
 * changes. Loading starts at construction, and selectDay and retry both go through load. While a
 * load is in flight, load returns at once and selectDay ignores the change, so these paths start
 * only one request at a time.
 */
package cn.elrozo.student.ui.booking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.booking.BookingRepository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class BookingScheduleViewModel(
    private val repository: BookingRepository,
    private val coachId: String,
) : ViewModel() {
    /**
     * Fifteen consecutive days starting today, from offset 0 through offset 14.
     */
    private val initialDays = LocalDate.now().let { today ->
        (0L until 15L).map { offset -> today.plusDays(offset) }
    }

    private val mutableState = MutableStateFlow(
        BookingScheduleUiState(
            days = initialDays,
            selectedDay = initialDays.first(),
        ),
    )
    val state: StateFlow<BookingScheduleUiState> = mutableState.asStateFlow()

    init {
        load()
    }

    fun selectDay(day: LocalDate) {
        val current = state.value
        // A day change during a load is dropped, so the selected day always matches the date being
        // fetched.
        if (day == current.selectedDay || current.isLoading) {
            return
        }
        mutableState.value = current.copy(selectedDay = day)
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        val current = state.value
        if (current.isLoading) {
            return
        }

        // Captured before launching, so the request formats the day that was selected at call
        // time.
        val date = current.selectedDay
        mutableState.value = current.copy(
            isLoading = true,
            error = "",
        )
        viewModelScope.launch {
            // runCatching sends any thrown exception to the failure branch. That branch clears the
            // old schedule and uses a fixed message when the exception text is blank. Both
            // branches copy the latest state.
            runCatching {
                repository.schedule(coachId, DateTimeFormatter.BASIC_ISO_DATE.format(date))
            }.onSuccess { schedule ->
                mutableState.value = state.value.copy(
                    schedule = schedule,
                    isLoading = false,
                )
            }.onFailure { error ->
                mutableState.value = state.value.copy(
                    schedule = emptyMap(),
                    isLoading = false,
                    error = error.message.orEmpty().ifBlank { "预约情况加载失败" },
                )
            }
        }
    }

    companion object {
        /**
         * A factory is needed because this view model takes constructor arguments.
         */
        fun factory(repository: BookingRepository, coachId: String): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                BookingScheduleViewModel(repository, coachId)
            }
        }
    }
}
