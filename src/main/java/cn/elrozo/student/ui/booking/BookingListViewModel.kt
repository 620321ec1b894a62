/*
 * Keeps a paged booking list in one MutableStateFlow, exposed read-only as state, and fills it
 * from the repository. Construction and retry load page 1, loadMore appends the next page, and
 * cancel calls the repository and then reloads from page 1. load does nothing while a load or
 * cancel is running, and cancel does nothing while another cancel is running.
 */
package cn.elrozo.student.ui.booking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.booking.BookingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class BookingListViewModel(private val repository: BookingRepository) : ViewModel() {
    private val mutableState = MutableStateFlow(BookingListUiState())
    val state: StateFlow<BookingListUiState> = mutableState.asStateFlow()

    init {
        load(reset = true)
    }

    fun retry() {
        load(reset = true)
    }

    fun loadMore() {
        load(reset = false)
    }

    fun cancel(bookingId: String) {
        // While isWorking is set, repeated taps are ignored and load is blocked too.
        if (state.value.isWorking) return
        mutableState.value = state.value.copy(isWorking = true, message = "", error = "")
        viewModelScope.launch {
            runCatching {
                repository.cancel(bookingId)
            }.onSuccess { message ->
                mutableState.value = BookingListUiState(message = message)
                load(reset = true)
            }.onFailure { throwable ->
                mutableState.value = state.value.copy(
                    isWorking = false,
                    error = throwable.message.orEmpty().ifBlank { "撤销约课失败" },
                )
            }
        }
    }

    private fun load(reset: Boolean) {
        val snapshot = state.value
        if (snapshot.isLoading || snapshot.isWorking) return
        // For example, with page 2 loaded, loadMore asks for page 3, while a reset always asks for
        // page 1 and sets page to 0.
        val targetPage = if (reset) 1 else snapshot.page + 1
        mutableState.value = snapshot.copy(
            items = if (reset) emptyList() else snapshot.items,
            page = if (reset) targetPage - 1 else snapshot.page,
            isLoading = true,
            error = "",
        )
        // On failure page stays one before the failed page, so the next loadMore asks for that page again.
        viewModelScope.launch {
            runCatching {
                repository.bookings(targetPage)
            }.onSuccess { page ->
                mutableState.value = state.value.copy(
                    items = if (reset) page.items else state.value.items + page.items,
                    page = targetPage,
                    hasNext = page.hasNext,
                    isLoading = false,
                )
            }.onFailure { throwable ->
                mutableState.value = state.value.copy(
                    isLoading = false,
                    error = throwable.message.orEmpty().ifBlank { "约课记录加载失败" },
                )
            }
        }
    }

    companion object {
        /**
         * Builds a factory that hands the given repository to each new view model.
         */
        fun factory(repository: BookingRepository): ViewModelProvider.Factory {
            return viewModelFactory {
                initializer { BookingListViewModel(repository) }
            }
        }
    }
}
