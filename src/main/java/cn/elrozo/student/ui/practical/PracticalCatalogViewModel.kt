/*
 * Fetches the item catalog for one subject and catalog kind, and publishes the loading flag, the
 * items or an error through a read-only state flow. The first load runs at construction, and retry
 * repeats it with the same subject and kind. The companion factory lets a ViewModelProvider build
 * the model with these constructor arguments.
 */
package cn.elrozo.student.ui.practical

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.practical.PracticalCatalogKind
import cn.elrozo.student.data.practical.PracticalRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PracticalCatalogViewModel(
    private val repository: PracticalRepository,
    private val subject: String,
    private val kind: PracticalCatalogKind
) : ViewModel() {
    private val mutableState = MutableStateFlow(PracticalCatalogUiState())
    val state: StateFlow<PracticalCatalogUiState> = mutableState.asStateFlow()

    init {
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        viewModelScope.launch {
            // Resets to loading with no items and no error, so a retry clears the previous list
            // before fetching.
            mutableState.value = PracticalCatalogUiState(isLoading = true)
            // On failure the thrown message is shown unless it is null or blank, in which case the
            // fixed catalog-load text is used.
            runCatching { repository.catalog(subject, kind) }
                .onSuccess { items ->
                    mutableState.value = PracticalCatalogUiState(isLoading = false, items = items)
                }
                .onFailure { throwable ->
                    mutableState.value = PracticalCatalogUiState(
                        isLoading = false,
                        error = throwable.message?.takeIf { it.isNotBlank() } ?: "课程目录加载失败"
                    )
                }
        }
    }

    companion object {
        fun factory(
            repository: PracticalRepository,
            subject: String,
            kind: PracticalCatalogKind
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer { PracticalCatalogViewModel(repository, subject, kind) }
        }
    }
}
