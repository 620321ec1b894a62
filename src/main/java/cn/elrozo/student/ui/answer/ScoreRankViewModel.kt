/*
 * Exposes the leaderboard screen's state as a read-only StateFlow that load() fills from
 * repository.scoreRank(key). Each load cancels the job before it and marks the state as loading.
 * On success it replaces the whole state with the returned items and ranking flag; on failure it
 * keeps the old items and sets a message. The factory passes the repository and key in, because
 * the constructor takes arguments.
 */
package cn.elrozo.student.ui.answer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.TheoryRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads the score leaderboard for one practice key when created and again on retry.
 */
class ScoreRankViewModel(
    private val repository: TheoryRepository,
    private val key: PracticeKey,
) : ViewModel() {
    private val mutableState = MutableStateFlow(ScoreRankUiState())
    val state: StateFlow<ScoreRankUiState> = mutableState.asStateFlow()
    private var loadJob: Job? = null

    init {
        load()
    }

    fun retry() = load()

    private fun load() {
        // Cancelling first keeps an older, slower request from overwriting a newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Keeps any rows already shown and clears the last error, so a retry after a failure
            // shows the old list with loading set.
            mutableState.update { it.copy(isLoading = true, error = null) }
            // runCatching also catches the cancellation of a superseded job. onFailure must
            // rethrow it rather than turn it into an error message.
            runCatching { repository.scoreRank(key) }
                .onSuccess { result ->
                    mutableState.value = ScoreRankUiState(
                        isLoading = false,
                        items = result.items,
                        currentUserRanked = result.currentUserRanked,
                    )
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // Rows from an earlier success stay; only the error is shown over them.
                    mutableState.update { it.copy(isLoading = false, error = error.visibleMessage("排行榜加载失败")) }
                }
        }
    }

    companion object {
        fun factory(repository: TheoryRepository, key: PracticeKey): ViewModelProvider.Factory = viewModelFactory {
            initializer { ScoreRankViewModel(repository, key) }
        }
    }
}
