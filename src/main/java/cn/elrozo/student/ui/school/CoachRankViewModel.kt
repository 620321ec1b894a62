/*
 * Keeps a paged coach ranking for one city and location in a StateFlow that the UI observes.
 * loadContext resets the state when the context changes and fetches page 1, retry fetches page 1
 * again, and loadMore appends the next page. All three go through load, which cancels the previous
 * job first. Because of that, only the newest request can write coaches, paging or error fields.
 */
package cn.elrozo.student.ui.school

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.school.GeoPoint
import cn.elrozo.student.data.school.SchoolRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CoachRankViewModel(private val repository: SchoolRepository) : ViewModel() {
    private val mutableState = MutableStateFlow(CoachRankUiState())
    val state: StateFlow<CoachRankUiState> = mutableState.asStateFlow()
    private var loadJob: Job? = null

    fun loadContext(cityId: String, location: GeoPoint) {
        val current = state.value
        // Repeat calls for the same city and location do nothing once a load has started, since
        // initialized is only set inside load.
        if (current.cityId == cityId && current.location == location && current.initialized) return
        mutableState.value = CoachRankUiState(cityId = cityId, location = location)
        load(page = 1, append = false)
    }

    fun retry() { load(page = 1, append = false) }

    fun loadMore() {
        val current = state.value
        // Blocks overlapping or needless requests: for example, after page 2 has loaded with
        // hasMore true, this asks for page 3.
        if (!current.isLoading && !current.isLoadingMore && current.hasMore) load(current.page + 1, append = true)
    }

    private fun load(page: Int, append: Boolean) {
        // With no location nothing is fetched, so retry or loadMore before loadContext do nothing.
        val location = state.value.location ?: return
        // Stops a slower, older response from overwriting newer results; for example, a retry
        // during loadMore drops the pending append.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A fresh load marks the state as initialized; appending only flags the extra page.
            mutableState.update {
                if (append) {
                    it.copy(isLoadingMore = true, error = null)
                } else {
                    it.copy(initialized = true, isLoading = true, error = null)
                }
            }
            // runCatching also catches cancellation, and onFailure rethrows it, so a request that
            // was replaced records no error.
            runCatching {
                repository.coachRank(
                    cityId = state.value.cityId,
                    location = location,
                    page = page,
                )
            }.onSuccess { result ->
                mutableState.update { current ->
                    current.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        coaches = if (append) current.coaches + result.items else result.items,
                        page = page,
                        hasMore = result.hasMore,
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                mutableState.update { current ->
                    current.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        error = error.visibleMessage(),
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Supplies the repository through the constructor, which a no-argument default factory
         * could not do.
         */
        fun factory(repository: SchoolRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { CoachRankViewModel(repository) }
        }
    }
}
