/*
 * Holds the state for a school lead screen and exposes it as a read-only StateFlow. The driver
 * list loads on creation and again through retryDrivers(), and a lead is sent through submit().
 * Each repository call runs in viewModelScope and sets a busy flag first. It then clears that flag
 * and stores either the result or error.visibleMessage() in the matching error field. After
 * reacting to submitted, the UI should call consumeSubmitted().
 */
package cn.elrozo.student.ui.school

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.school.SchoolLeadSubmission
import cn.elrozo.student.data.school.SchoolRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SchoolLeadViewModel(
    private val repository: SchoolRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow(SchoolLeadUiState())
    val state: StateFlow<SchoolLeadUiState> = mutableState.asStateFlow()

    init {
        loadDrivers()
    }

    fun retryDrivers() = loadDrivers()

    fun submit(submission: SchoolLeadSubmission) {
        // While a submission is in flight, further calls return here, so a repeated tap doesn't
        // send the lead twice.
        if (mutableState.value.isSubmitting) return
        viewModelScope.launch {
            // Clearing submitError here keeps an old failure message from showing while the retry
            // runs.
            mutableState.update { it.copy(isSubmitting = true, submitError = null) }
            runCatching { repository.submitLead(submission) }
                .onSuccess {
                    // submitted stays true until consumeSubmitted() is called, so the UI sees a
                    // success exactly once.
                    mutableState.update { it.copy(isSubmitting = false, submitted = true, submitError = null) }
                }
                .onFailure { error ->
                    mutableState.update { it.copy(isSubmitting = false, submitError = error.visibleMessage()) }
                }
        }
    }

    fun consumeSubmitted() {
        mutableState.update { it.copy(submitted = false) }
    }

    /**
     * The drivers field is never reset at the start, so a retry keeps the earlier list visible
     * while isLoadingDrivers is true.
     */
    private fun loadDrivers() {
        viewModelScope.launch {
            mutableState.update { it.copy(isLoadingDrivers = true, driversError = null) }
            runCatching { repository.drivers() }
                .onSuccess { drivers ->
                    mutableState.update {
                        it.copy(isLoadingDrivers = false, drivers = drivers, driversError = null)
                    }
                }
                .onFailure { error ->
                    mutableState.update {
                        // On failure only the flag and the message change, so any earlier drivers
                        // stay in the state.
                        it.copy(isLoadingDrivers = false, driversError = error.visibleMessage())
                    }
                }
        }
    }

    companion object {
        /**
         * Builds a factory so the repository can be passed to the constructor when the ViewModel
         * is created.
         */
        fun factory(repository: SchoolRepository): ViewModelProvider.Factory =
            viewModelFactory { initializer { SchoolLeadViewModel(repository) } }
    }
}
