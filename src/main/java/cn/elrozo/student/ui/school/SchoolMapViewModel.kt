/*
 * Keeps the UI state for a map of nearby schools. loadContext sets a city and location, resets the
 * state and starts a fetch from the repository; retry reruns that fetch for the stored location.
 * Progress, results and errors all go into one StateFlow that the UI observes. Each new fetch
 * cancels the one before it, so only one runs at a time.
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

class SchoolMapViewModel(
    private val repository: SchoolRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow(SchoolMapUiState())
    val state: StateFlow<SchoolMapUiState> = mutableState.asStateFlow()

    private var loadJob: Job? = null

    public fun loadContext(
        cityId: String,
        location: GeoPoint,
    ) {
        val current = state.value
        // A repeated call with the same city and location after a load keeps the current results
        // and does not fetch again.
        if (current.cityId == cityId && current.location == location && current.initialized) {
            return
        }
        mutableState.value = SchoolMapUiState(initialized = true, cityId = cityId, location = location)
        load()
    }

    public fun retry() {
        load()
    }

    private fun load() {
        val current = state.value
        // Before loadContext has set a location, retry does nothing.
        val location = current.location ?: return
        // Cancelling the earlier job stops a slower, older response from overwriting newer state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            mutableState.update { it.copy(isLoading = true, error = null) }
            // runCatching also catches cancellation, so onFailure rethrows it. A job cancelled by
            // a newer load, or by clearing the ViewModel, then shows no error.
            runCatching {
                repository.nearbySchools(current.cityId, location)
            }.onSuccess { result ->
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        schools = result,
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        error = error.visibleMessage(),
                    )
                }
            }
        }
    }

    public companion object {
        /**
         * The factory lets the repository be passed to the constructor when the ViewModel is
         * created through ViewModelProvider.
         */
        public fun factory(repository: SchoolRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { SchoolMapViewModel(repository) }
        }
    }
}
