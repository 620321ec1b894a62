/*
 * Holds the school home screen state: an article list plus a paged school list filtered by the
 * selected city, sort and optional location. Each load runs as the single job kept in loadJob, and
 * starting another load cancels it, so only the latest request writes results. A city change,
 * updateLocation and selectSort clear the school list and then call refresh or loadSchools, while
 * loadMore appends the next page. Failures other than cancellation clear the loading flags and set
 * an error message.
 */
package cn.elrozo.student.ui.school

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.school.GeoPoint
import cn.elrozo.student.data.school.SchoolRepository
import cn.elrozo.student.data.school.SchoolSort
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * 驾校首页数据与分页状态。
 */
class SchoolHomeViewModel(
    private val repository: SchoolRepository,
    selectionStore: PracticalSelectionStore
) : ViewModel() {
    private val mutableState = MutableStateFlow(SchoolHomeUiState())
    val state: StateFlow<SchoolHomeUiState> = mutableState.asStateFlow()
    /**
     * The one load in flight; refresh and loadSchools both cancel it before replacing it.
     */
    private var loadJob: Job? = null

    init {
        // Reset the list and reload whenever the selected city changes.
        viewModelScope.launch {
            selectionStore.selection
                .map { it.cityId to it.cityName }
                .distinctUntilChanged()
                .collectLatest { (cityId, cityName) ->
                    mutableState.update { it.copy(cityId = cityId, cityName = cityName, schools = emptyList(), page = 1) }
                    // refresh only launches a job and returns, so it reads the new cityId from
                    // state inside that job; a later city change cancels it through loadJob.
                    refresh()
                }
        }
    }

    fun refresh() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            mutableState.update { it.copy(isLoading = true, isLoadingMore = false, error = null) }
            // Read after the loading update, so the request uses the city, sort and location in
            // state when the job runs.
            val current = state.value
            runCatching {
                // Articles and page 1 of schools are fetched one after the other; if either
                // throws, neither result is applied.
                repository.articles() to repository.schools(
                    cityId = current.cityId,
                    sort = current.sort,
                    page = 1,
                    location = current.location
                )
            }
                .onSuccess { (articles, schools) ->
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            articles = articles,
                            schools = schools.items,
                            page = 1,
                            hasMore = schools.hasMore
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // Cancellation is rethrown first, so a replaced job never records an error;
                    // other failures clear isLoading and leave the articles and schools already in
                    // state.
                    mutableState.update { it.copy(isLoading = false, error = error.visibleMessage()) }
                }
        }
    }

    fun selectSort(sort: SchoolSort) {
        if (sort == state.value.sort) return
        // A refresh still running also loads articles, so it is rerun with the new sort instead of
        // being cancelled by a schools-only load.
        val refreshing = state.value.isLoading
        mutableState.update { it.copy(sort = sort, schools = emptyList(), error = null) }
        if (refreshing) refresh() else loadSchools(page = 1, append = false)
    }

    fun loadMore() {
        val current = state.value
        // No next-page request starts while any load runs or after the last result reported no
        // more pages.
        if (current.isLoading || current.isLoadingMore || !current.hasMore) return
        loadSchools(page = current.page + 1, append = true)
    }

    fun updateLocation(location: GeoPoint?) {
        // Passing the current location again, including null twice, reloads nothing.
        if (location == state.value.location) return
        mutableState.update { it.copy(location = location, schools = emptyList(), page = 1) }
        refresh()
    }

    private fun loadSchools(page: Int, append: Boolean) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            mutableState.update {
                if (append) it.copy(isLoadingMore = true, error = null)
                else it.copy(isLoading = true, error = null)
            }
            val current = state.value
            runCatching {
                repository.schools(
                    cityId = current.cityId,
                    sort = current.sort,
                    page = page,
                    location = current.location
                )
            }
                .onSuccess { result ->
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            isLoadingMore = false,
                            schools = if (append) it.schools + result.items else result.items,
                            page = page,
                            hasMore = result.hasMore
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // Both flags are cleared because either an append or a first-page load may
                    // have set one.
                    mutableState.update { it.copy(isLoading = false, isLoadingMore = false, error = error.visibleMessage()) }
                }
        }
    }

    companion object {
        /**
         * Builds the ViewModel with the given repository and selection store when the provider
         * asks for it.
         */
        fun factory(repository: SchoolRepository, selectionStore: PracticalSelectionStore): ViewModelProvider.Factory = viewModelFactory {
            initializer { SchoolHomeViewModel(repository, selectionStore) }
        }
    }
}
