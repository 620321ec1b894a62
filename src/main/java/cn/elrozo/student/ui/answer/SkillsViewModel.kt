/*
 * Drives a two-level skills screen: on creation it loads the categories for the practice key,
 * selects the first, then loads that category's sub-categories into the lessons list. Every change
 * goes through one MutableStateFlow that is exposed read-only as state. Category and lesson loads
 * share loadJob, so starting a new load cancels the one in flight and only the latest selection
 * writes its results. Opening a paid lesson reports progress separately and shows the repository's
 * reply as a message.
 */
package cn.elrozo.student.ui.answer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.TheoryCategory
import cn.elrozo.student.data.theory.TheoryRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SkillsViewModel(
    private val repository: TheoryRepository,
    private val key: PracticeKey,
) : ViewModel() {
    private val mutableState = MutableStateFlow(SkillsUiState())
    val state: StateFlow<SkillsUiState> = mutableState.asStateFlow()
    private var loadJob: Job? = null

    init {
        loadCategories()
    }

    fun retry() {
        // With no selected category, the category list itself failed, so retry reloads everything;
        // otherwise it reloads only that category's lessons.
        val selectedCategoryId = state.value.selectedCategoryId
        if (selectedCategoryId == null) {
            loadCategories()
        } else {
            selectCategory(selectedCategoryId)
        }
    }

    fun selectCategory(categoryId: String) {
        // Unknown ids are ignored, so this does nothing until the category list is in state.
        val category = state.value.categories.firstOrNull { it.id == categoryId } ?: return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Clearing lessons first keeps the previous category's lessons from showing under the
            // new selection.
            mutableState.value = mutableState.value.copy(selectedCategoryId = category.id, lessons = emptyList(), isLoading = true, error = null)
            runCatching { repository.skillSubCategories(category) }
                .onSuccess { categories -> mutableState.value = mutableState.value.copy(lessons = categories, isLoading = false) }
                .onFailure {
                    // Rethrowing lets a cancelled, superseded load end quietly instead of writing
                    // an error over the newer load's state.
                    if (it is CancellationException) throw it
                    mutableState.value = mutableState.value.copy(isLoading = false, error = it.visibleMessage("技巧分类加载失败"))
                }
        }
    }

    fun recordOpenedLesson(lesson: TheoryCategory) {
        if (lesson.free) return
        // One-based position of the selected category among the paid categories
        val sectionIndex = state.value.categories.filterNot(TheoryCategory::free).indexOfFirst { category -> category.id == state.value.selectedCategoryId } + 1
        // Paid categories [A, B] with B selected give 2; a free or missing selection gives -1 + 1
        // = 0 and nothing is recorded.
        if (sectionIndex <= 0) return
        // Not kept in loadJob, so switching categories does not cancel a pending progress report.
        viewModelScope.launch {
            runCatching { repository.recordSkillProgress(key, sectionIndex, lesson.id) }
                .onSuccess { message -> mutableState.update { it.copy(progressMessage = message) } }
                .onFailure { error ->
                    mutableState.update { it.copy(progressMessage = "技巧进度同步失败：${error.visibleMessage("网络请求失败")}") }
                }
        }
    }

    private fun loadCategories() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            mutableState.value = SkillsUiState()
            runCatching { repository.skillCategories(key) }
                .onSuccess { categories ->
                    if (categories.isEmpty()) {
                        mutableState.value = SkillsUiState(isLoading = false, error = "暂无技巧分类")
                    } else {
                        // The list must be in state before selectCategory, which looks the id up
                        // there.
                        mutableState.value = SkillsUiState(categories = categories, selectedCategoryId = categories.first().id)
                        // Called last because selectCategory cancels loadJob, which is this
                        // coroutine, and nothing follows here.
                        selectCategory(categories.first().id)
                    }
                }
                .onFailure {
                    if (it is CancellationException) throw it
                    mutableState.value = SkillsUiState(isLoading = false, error = it.visibleMessage("技巧分类加载失败"))
                }
        }
    }

    companion object {
        /**
         * Lets a ViewModelProvider build the view model with the repository and key.
         */
        fun factory(repository: TheoryRepository, key: PracticeKey): ViewModelProvider.Factory = viewModelFactory { initializer { SkillsViewModel(repository, key) } }
    }
}
