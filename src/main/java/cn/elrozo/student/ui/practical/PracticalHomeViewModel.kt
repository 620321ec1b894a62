/*
 * Loads the home content for one subject, driver, city and field, all fixed at construction, and
 * exposes it as a StateFlow. Loading starts on creation and again on each retry. Each load emits a
 * loading state first, then either the content or an error message.
 */
package cn.elrozo.student.ui.practical

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import cn.elrozo.student.data.practical.PracticalRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PracticalHomeViewModel(
    private val repository: PracticalRepository,
    private val subject: String,
    private val driver: String,
    private val cityId: String,
    private val fieldId: String,
) : ViewModel() {
    private val mutableState = MutableStateFlow(PracticalHomeUiState())
    val state: StateFlow<PracticalHomeUiState> = mutableState.asStateFlow()

    /**
     * The default state already has isLoading true, so the UI shows loading before this coroutine
     * emits anything.
     */
    init { load() }

    fun retry() = load()

    private fun load() {
        viewModelScope.launch {
            // Resetting to a bare loading state clears any earlier home or error, which matters
            // when retry follows a failure.
            mutableState.value = PracticalHomeUiState(isLoading = true)
            try {
                mutableState.value = PracticalHomeUiState(isLoading = false, home = repository.home(subject, cityId, driver, fieldId))
            } catch (error: Throwable) {
                // A missing or blank exception message becomes a fixed fallback text, so error is
                // never blank on failure.
                mutableState.value = PracticalHomeUiState(isLoading = false, error = error.message.orEmpty().ifBlank { "科目内容加载失败" })
            }
        }
    }

    companion object {
        fun factory(
            repository: PracticalRepository,
            subject: String,
            driver: String,
            cityId: String,
            fieldId: String,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer { PracticalHomeViewModel(repository, subject, driver, cityId, fieldId) }
        }
    }
}
