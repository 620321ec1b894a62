/*
 * Drives a paged school ranking list. loadContext, selectSort, retry and loadMore all go through
 * load, which fetches one page from the repository and merges it into a single StateFlow. Each new
 * load cancels the previous job, so only the newest request can write results. Page 1 replaces the
 * list and later pages append to it.
 */
package cn.elrozo.student.ui.school

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.school.GeoPoint
import cn.elrozo.student.data.school.SchoolRepository
import cn.elrozo.student.data.school.SchoolSort
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SchoolRankViewModel(private val repository: SchoolRepository) : ViewModel() {
    private val mutableState = MutableStateFlow(SchoolRankUiState())
    private var loadJob: Job? = null

    val state: StateFlow<SchoolRankUiState> = mutableState.asStateFlow()

    /**
     * Skips the reload when city and location are unchanged and a load has already started.
     * Otherwise it resets all state, so the sort returns to Overall and the list is cleared, then
     * fetches page 1.
     */
    fun loadContext(cityId: String, location: GeoPoint?) {
        val current = state.value
        if (
            current.cityId == cityId &&
            current.location == location &&
            current.initialized
        ) {
            return
        }
        mutableState.value = SchoolRankUiState(
            cityId = cityId,
            location = location,
        )
        load(page = 1, append = false)
    }

    fun selectSort(sort: SchoolSort) {
        if (sort == state.value.sort) return
        // The list is cleared at once so results from the old sort are not shown while page 1
        // loads.
        mutableState.update {
            it.copy(
                sort = sort,
                schools = emptyList(),
                page = 1,
                error = null,
            )
        }
        load(page = 1, append = false)
    }

    /**
     * Always restarts from page 1 and replaces the list, however far paging had got.
     */
    fun retry() = load(page = 1, append = false)

    fun loadMore() {
        val current = state.value
        // With page 3 loaded and hasMore true, this requests page 4. Repeated calls are ignored
        // until that request finishes.
        if (current.isLoading || current.isLoadingMore || !current.hasMore) return
        load(page = current.page + 1, append = true)
    }

    private fun load(page: Int, append: Boolean) {
        // Cancelling first drops an in-flight page whose results would belong to the old sort or
        // context.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            mutableState.update {
                if (append) it.copy(isLoadingMore = true, error = null)
                else it.copy(initialized = true, isLoading = true, error = null)
            }
            // The state is read after the update, so the query uses the city, sort and location
            // current when the job runs.
            val current = state.value
            runCatching {
                repository.schools(
                    cityId = current.cityId,
                    sort = current.sort,
                    page = page,
                    location = current.location,
                )
            }.onSuccess { result ->
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        schools = if (append) it.schools + result.items else result.items,
                        page = page,
                        hasMore = result.hasMore,
                    )
                }
            }.onFailure {
                // Rethrowing cancellation stops a superseded job from overwriting state with an
                // error.
                if (it is CancellationException) throw it
                // The already loaded schools stay in place, so a failed loadMore keeps the
                // existing list.
                mutableState.update { current -> current.copy(isLoading = false, isLoadingMore = false, error = it.visibleMessage()) }
            }
        }
    }

    companion object {
        /**
         * Lets ViewModelProvider build the view model with the repository passed to its
         * constructor.
         */
        fun factory(repository: SchoolRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { SchoolRankViewModel(repository) }
        }
    }
}
