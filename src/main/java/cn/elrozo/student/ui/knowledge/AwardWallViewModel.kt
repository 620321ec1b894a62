/*
 * Loads paged award wall flows from the repository and publishes each change as a read-only state
 * stream. Creating the view model starts a first-page load. retry restarts from page one, while
 * loadMore appends the next page only when no load is running and more items remain. The factory
 * builds instances for a ViewModelProvider.
 */
package cn.elrozo.student.ui.knowledge

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import cn.elrozo.student.data.knowledge.KnowledgeRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AwardWallViewModel(
    private val repository: KnowledgeRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow(AwardWallUiState())
    val state: StateFlow<AwardWallUiState> = mutableState.asStateFlow()

    init { load(reset = true) }

    fun retry() = load(reset = true)

    fun loadMore() {
        val current = state.value
        // This guard allows one load at a time and stops once items reach total.
        if (!current.isLoading && !current.isLoadingMore && current.hasNext) {
            load(reset = false)
        }
    }

    private fun load(reset: Boolean) {
        viewModelScope.launch {
            val current = state.value
            // The snapshot in current is taken before this write, so appending and failure
            // handling build on it. A reset clears the items and returns to the full loading
            // state.
            mutableState.value = if (reset) AwardWallUiState() else current.copy(isLoadingMore = true, loadMoreError = null)
            // Pages count from one; after page 2 has loaded, loadMore requests page 3.
            val nextPage = if (reset) 1 else current.page + 1
            runCatching { repository.flows(nextPage) }
                .onSuccess { page ->
                    val items = if (reset) page.items else (current.items + page.items).distinctBy { it.id }
                    // Building a fresh state clears isLoadingMore and both error fields.
                    mutableState.value = AwardWallUiState(
                        isLoading = false,
                        items = items,
                        page = nextPage,
                        total = page.total,
                    )
                }
                .onFailure { error ->
                    val message = error.message.orEmpty().ifBlank { "奖状墙加载失败" }
                    // A missing or blank message falls back to fixed text. A failed reset drops
                    // all items, while a failed load-more keeps the items and page so that
                    // loadMore requests the same page again.
                    mutableState.value = if (reset) {
                        AwardWallUiState(isLoading = false, error = message)
                    } else {
                        current.copy(isLoadingMore = false, loadMoreError = message)
                    }
                }
        }
    }

    companion object {
        fun factory(repository: KnowledgeRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { AwardWallViewModel(repository) }
        }
    }
}
