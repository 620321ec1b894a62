/*
 * Loads the field list for a subject and city and publishes each stage as an immutable snapshot
 * through a StateFlow. open emits a loading state, then either the fetched fields or an error.
 * close hides the panel. Each open or close cancels the previous job, so at most one load runs at
 * a time.
 */
package cn.elrozo.student.ui.practical

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import cn.elrozo.student.data.practical.PracticalRepository

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PracticalFieldsViewModel(private val repository: PracticalRepository) : ViewModel() {
    private val mutableState = MutableStateFlow(PracticalFieldsUiState())
    val state: StateFlow<PracticalFieldsUiState> = mutableState.asStateFlow()

    private var loadJob: Job? = null

    fun open(subject: String, cityId: String) {
        // Cancelling first stops a slow earlier request from overwriting the state for a newer
        // subject or city.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A fresh state object is built rather than copied, so fields and errors from a
            // previous subject are cleared.
            mutableState.value = PracticalFieldsUiState(
                isOpen = true,
                subject = subject,
                isLoading = true,
            )
            try {
                val fields = repository.fields(subject, cityId)
                // A successful but empty result still sets an error, so the panel shows a fixed
                // message instead of a blank list.
                mutableState.value = PracticalFieldsUiState(
                    isOpen = true,
                    subject = subject,
                    isLoading = false,
                    fields = fields,
                    error = if (fields.isEmpty()) "当前城市暂无考场" else null,
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled load ends quietly instead of being
                // reported as a failure below.
                throw error
            } catch (error: Throwable) {
                // A missing or blank exception message falls back to a fixed text, so error is
                // never blank here.
                mutableState.value = PracticalFieldsUiState(
                    isOpen = true,
                    subject = subject,
                    isLoading = false,
                    error = error.message.orEmpty().ifBlank { "考场列表加载失败" },
                )
            }
        }
    }

    fun close() {
        loadJob?.cancel()
        // Only isOpen changes, so subject, fields and error remain in the state after closing.
        mutableState.value = state.value.copy(isOpen = false)
    }

    companion object {
        fun factory(repository: PracticalRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { PracticalFieldsViewModel(repository) }
        }
    }
}
