/*
 * Holds the news state for one numbered subject and loads it from the repository at creation
 * (subject 1), on a subject change, and on retry. Each load first resets the state for that
 * subject, then sets either the fetched items or an error message.
 */
package cn.elrozo.student.ui.knowledge

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.knowledge.KnowledgeRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class KnowledgeNewsViewModel(
    private val repository: KnowledgeRepository,
) : ViewModel() {

    private val mutableState = MutableStateFlow(KnowledgeNewsUiState())
    private var loadJob: Job? = null

    val state: StateFlow<KnowledgeNewsUiState> = mutableState.asStateFlow()

    init {
        load(subject = 1)
    }

    fun selectSubject(subject: Int) {
        // Picking the current subject again does nothing; retry is the way to reload it.
        if (subject == state.value.subject) return
        load(subject)
    }

    fun retry() = load(state.value.subject)

    private fun load(subject: Int) {
        // Cancelling the earlier job stops a slow earlier subject from overwriting the state of a
        // newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            mutableState.value = KnowledgeNewsUiState(subject = subject)
            // runCatching also catches CancellationException, so onFailure rethrows it and a
            // cancelled load ends without writing an error state.
            runCatching { repository.news(subject) }
                .onSuccess { result ->
                    mutableState.value = KnowledgeNewsUiState(subject = subject, isLoading = false, items = result)
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // A null or blank exception message falls back to a fixed error text, so the
                    // screen always has a message to show.
                    mutableState.value = KnowledgeNewsUiState(
                        subject = subject,
                        isLoading = false,
                        error = throwable.message.orEmpty().ifBlank { "资讯加载失败" },
                    )
                }
        }
    }

    companion object {
        fun factory(repository: KnowledgeRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { KnowledgeNewsViewModel(repository) }
        }
    }
}
