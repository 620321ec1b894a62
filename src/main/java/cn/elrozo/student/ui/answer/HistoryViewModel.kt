/*
 * Loads the error or favorite history list for one practice key from the repository and publishes
 * it through a single state flow. Loading runs at construction, on each mode change and on retry.
 * Each new load cancels the previous one. A removal runs in its own coroutine and updates the same
 * state, using the mode that was active when it started.
 */
package cn.elrozo.student.ui.answer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.PracticeMode
import cn.elrozo.student.data.theory.TheoryRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val repository: TheoryRepository,
    private val key: PracticeKey,
    initialMode: PracticeMode = PracticeMode.Error,
) : ViewModel() {
    /**
     * Any starting mode other than Error or Favorite, such as Order, falls back to Error.
     */
    private val mutableState = MutableStateFlow(HistoryUiState(mode = initialMode.takeIf { it == PracticeMode.Error || it == PracticeMode.Favorite } ?: PracticeMode.Error))
    val state: StateFlow<HistoryUiState> = mutableState.asStateFlow()
    private var loadJob: Job? = null

    init {
        load()
    }

    fun selectMode(mode: PracticeMode) {
        // Order and the mode already shown are ignored, so neither triggers a reload.
        if (mode == PracticeMode.Order || mode == state.value.mode) return
        // Clears the old mode's items and message first so they are not shown while the new mode
        // loads.
        mutableState.update { it.copy(mode = mode, items = emptyList(), message = null) }
        load()
    }

    fun retry() = load()

    fun remove(questionId: String) {
        // The mode is captured now so that the item filter below only applies if the user has not
        // switched modes in the meantime.
        val mode = state.value.mode
        viewModelScope.launch {
            mutableState.update { it.copy(removingId = questionId) }
            // A non-null sync message leaves the list untouched and shows the message instead.
            runCatching { repository.removeHistory(key, mode, questionId) }
                .onSuccess { history ->
                    if (history.syncMessage == null) mutableState.update { current -> current.copy(items = if (current.mode == mode) current.items.filterNot { it.questionId == questionId } else current.items, removingId = null) }
                    else mutableState.update { it.copy(removingId = null, message = history.syncMessage) }
                }
                .onFailure { error -> mutableState.update { it.copy(removingId = null, message = error.visibleMessage()) } }
        }
    }

    fun clearMessage() = mutableState.update { it.copy(message = null) }

    private fun load() {
        // Cancelling the earlier load keeps a slower response for the previous mode from
        // overwriting this one.
        loadJob?.cancel()
        val mode = state.value.mode
        loadJob = viewModelScope.launch {
            mutableState.update { it.copy(isLoading = true, error = null) }
            // runCatching would also catch cancellation, so it is rethrown rather than shown as an
            // error.
            runCatching { repository.history(key, mode) }
                .onSuccess { history -> mutableState.update { it.copy(isLoading = false, items = history.items, message = history.syncMessage) } }
                .onFailure { if (it is CancellationException) throw it; mutableState.update { state -> state.copy(isLoading = false, error = it.visibleMessage()) } }
        }
    }

    companion object {
        fun factory(
            repository: TheoryRepository,
            key: PracticeKey,
            initialMode: PracticeMode = PracticeMode.Error,
        ): ViewModelProvider.Factory = viewModelFactory {
            // Passes the key and starting mode through, because the provider builds the model
            // without arguments.
            initializer { HistoryViewModel(repository, key, initialMode) }
        }
    }
}
