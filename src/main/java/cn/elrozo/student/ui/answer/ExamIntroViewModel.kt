/*
 * Loads the exam score history for one practice key from the repository and exposes it as
 * observable UI state. Calling retry starts a coroutine in viewModelScope that marks the state as
 * loading and calls examHistory. On success it stores the returned items and sync message; on
 * failure it records error text instead. clearMessage drops the message once the screen has shown
 * it, and the factory builds the view model with its repository and key.
 */
package cn.elrozo.student.ui.answer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.ViewModelProvider
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.TheoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ExamIntroViewModel(
    private val repository: TheoryRepository,
    private val key: PracticeKey
) : ViewModel() {
    /**
     * The only writable copy of the state; the screen sees it through the read-only state flow.
     */
    private val mutableState = MutableStateFlow(ExamIntroUiState())

    val state: StateFlow<ExamIntroUiState> = mutableState.asStateFlow()

    fun retry() {
        load()
    }

    fun clearMessage() {
        mutableState.update { it.copy(message = null) }
    }

    private fun load() {
        viewModelScope.launch {
            // Clearing error here hides an earlier failure while the new request runs.
            mutableState.update { it.copy(isLoading = true, error = null) }
            runCatching { repository.examHistory(key) }
                .onSuccess { history ->
                    mutableState.update {
                        // Success replaces the whole score list rather than merging it with
                        // earlier results.
                        it.copy(
                            isLoading = false,
                            scores = history.items,
                            message = history.syncMessage
                        )
                    }
                }
                .onFailure { throwable ->
                    val message = throwable.message.orEmpty()
                    // A null or blank exception message falls back to a fixed text, so the error
                    // shown is not empty; scores and message keep their old values.
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            error = message.ifBlank { "成绩请求失败" }
                        )
                    }
                }
        }
    }

    companion object {
        /**
         * Passes the constructor arguments through viewModelFactory, because ViewModelProvider
         * cannot build a view model with parameters on its own.
         */
        fun factory(
            repository: TheoryRepository,
            key: PracticeKey
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer { ExamIntroViewModel(repository, key) }
        }
    }
}
