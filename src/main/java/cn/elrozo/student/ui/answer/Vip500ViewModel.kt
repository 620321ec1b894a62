/*
 * Loads the featured question catalog for one practice key from the repository and exposes it as a
 * read-only state flow. Loading starts when the model is created and runs again on retry. Each run
 * first resets to a default Vip500UiState and then replaces it with either the catalog or an error
 * message.
 */
package cn.elrozo.student.ui.answer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.TheoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class Vip500ViewModel(
    private val repository: TheoryRepository,
    private val key: PracticeKey,
) : ViewModel() {
    private val mutableState = MutableStateFlow(Vip500UiState())
    val state = mutableState.asStateFlow()

    init {
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        viewModelScope.launch {
            // Resetting before the request clears any earlier catalog or error, so a retry does
            // not keep showing stale results.
            mutableState.value = Vip500UiState()
            runCatching { repository.vip500Catalog(key) }
                .onSuccess {
                    mutableState.value = Vip500UiState(
                        isLoading = false,
                        catalog = it,
                    )
                }
                .onFailure {
                    mutableState.value = Vip500UiState(
                        isLoading = false,
                        error = it.message.orEmpty().ifBlank { "精选题库加载失败" },
                    )
                }
        }
    }

    companion object {
        /**
         * The constructor takes arguments, so ViewModelProvider needs this factory to build the
         * model.
         */
        fun factory(
            repository: TheoryRepository,
            key: PracticeKey,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer { Vip500ViewModel(repository, key) }
        }
    }
}
