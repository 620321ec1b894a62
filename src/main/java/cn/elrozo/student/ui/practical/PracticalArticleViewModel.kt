/*
 * Loads one article by id from the repository and exposes the outcome to the UI through a
 * read-only state flow. Construction starts the first load, and retry reruns the same path. Each
 * run resets the state, then writes either the fetched article or an error message.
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

class PracticalArticleViewModel(
    private val repository: PracticalRepository,
    private val articleId: String
) : ViewModel() {
    private val mutableState = MutableStateFlow(PracticalArticleUiState())
    val state: StateFlow<PracticalArticleUiState> = mutableState.asStateFlow()

    init {
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        viewModelScope.launch {
            // Replaces any earlier article or error with the default-constructed state before
            // fetching, so a retry starts from a fresh state.
            mutableState.value = PracticalArticleUiState()
            // Any exception from the fetch becomes an error state; a null or blank message falls
            // back to the fixed text.
            runCatching { repository.article(articleId) }
                .onSuccess { article ->
                    mutableState.value = PracticalArticleUiState(isLoading = false, article = article)
                }
                .onFailure { throwable ->
                    mutableState.value = PracticalArticleUiState(
                        isLoading = false,
                        error = throwable.message?.takeIf { it.isNotBlank() } ?: "内容加载失败"
                    )
                }
        }
    }

    companion object {
        fun factory(repository: PracticalRepository, articleId: String): ViewModelProvider.Factory = viewModelFactory {
            initializer { PracticalArticleViewModel(repository, articleId) }
        }
    }
}
