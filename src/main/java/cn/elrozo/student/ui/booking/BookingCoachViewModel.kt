/*
 * Holds the state for a paged coach list and for submitting a booking with a chosen coach. Loading
 * and submitting each run in viewModelScope and write their results into one MutableStateFlow,
 * which is exposed read-only as state. Failures become error text, or actionError text for a
 * submit, with a fixed fallback when the exception has no message. Construction starts the first
 * page load, and the companion factory builds the view model from a repository.
 */
package cn.elrozo.student.ui.booking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.booking.BookingCoach
import cn.elrozo.student.data.booking.BookingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * message holds the success text from a submit; error belongs to list loading and actionError to
 * create.
 */
internal data class BookingCoachUiState(
    val coaches: List<BookingCoach> = emptyList(),
    val page: Int = 0,
    val hasNext: Boolean = false,
    val isLoading: Boolean = false,
    val isWorking: Boolean = false,
    val created: Boolean = false,
    val message: String = "",
    val error: String = "",
    val actionError: String = ""
)

internal class BookingCoachViewModel(
    private val repository: BookingRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow(BookingCoachUiState())
    val state: StateFlow<BookingCoachUiState> = mutableState.asStateFlow()

    init {
        load(reset = true)
    }

    fun retry() {
        load(reset = true)
    }

    fun loadMore() {
        load(reset = false)
    }

    fun create(
        coachId: String,
        day: String,
        hour: Int,
        subject: Int,
        message: String,
    ) {
        // A second submit while one is running is ignored; both result branches clear isWorking.
        if (state.value.isWorking) return
        mutableState.value = state.value.copy(
            isWorking = true,
            actionError = "",
        )
        viewModelScope.launch {
            runCatching {
                // The repository takes day, hour, coachId, subject and message in this order,
                // unlike this method's own parameters.
                repository.create(
                    day,
                    hour,
                    coachId,
                    subject,
                    message,
                )
            }.onSuccess { successMessage ->
                mutableState.value = state.value.copy(
                    isWorking = false,
                    created = true,
                    message = successMessage,
                )
            }.onFailure { throwable ->
                mutableState.value = state.value.copy(
                    isWorking = false,
                    actionError = throwable.message.orEmpty().ifBlank { "约课提交失败" },
                )
            }
        }
    }

    private fun load(reset: Boolean) {
        val current = state.value
        // Only one page request runs at a time; a retry or loadMore during a load is dropped, not
        // queued.
        if (current.isLoading) return
        // For example, with page 2 loaded, loadMore asks for page 3, while retry always starts
        // again at page 1.
        val nextPage = if (reset) 1 else current.page + 1
        // A reset clears the list at once, but page and hasNext keep their old values until the
        // response arrives.
        mutableState.value = current.copy(
            coaches = if (reset) emptyList() else current.coaches,
            isLoading = true,
            error = "",
        )
        viewModelScope.launch {
            runCatching { repository.coaches(nextPage) }
                .onSuccess { page ->
                    val latest = state.value
                    mutableState.value = latest.copy(
                        coaches = if (reset) page.items else latest.coaches + page.items,
                        page = nextPage,
                        hasNext = page.hasNext,
                        isLoading = false,
                    )
                }
                .onFailure { throwable ->
                    mutableState.value = state.value.copy(
                        isLoading = false,
                        error = throwable.message.orEmpty().ifBlank { "教练列表加载失败" },
                    )
                }
        }
    }

    companion object {
        fun factory(repository: BookingRepository): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    BookingCoachViewModel(repository)
                }
            }
    }
}
