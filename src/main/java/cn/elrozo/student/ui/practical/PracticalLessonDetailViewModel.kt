/*
 * Loads one practical lesson's detail for a fixed field and exposes it as a read-only StateFlow of
 * UI state. Construction starts the first load; retry reloads the current lesson and selectLesson
 * switches lessons, and both go through load. Each load cancels the earlier request, so only the
 * newest result reaches the state. A load first resets the state to loading, then ends with either
 * the detail or an error message.
 */
package cn.elrozo.student.ui.practical

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.practical.PracticalRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class PracticalLessonDetailViewModel(
    private val repository: PracticalRepository,
    lessonId: String,
    private val fieldId: String,
) : ViewModel() {
    private val mutableState = MutableStateFlow(PracticalLessonDetailUiState())
    val state: StateFlow<PracticalLessonDetailUiState> = mutableState.asStateFlow()

    private var loadJob: Job? = null
    /**
     * Mutable so selectLesson can switch lessons; load reads it when its coroutine runs.
     */
    private var currentLessonId: String = lessonId

    init {
        load()
    }

    fun retry() {
        load()
    }

    fun selectLesson(lessonId: String) {
        // Selecting the lesson already shown does nothing, so it never triggers a reload.
        if (lessonId == currentLessonId) return
        currentLessonId = lessonId
        load()
    }

    private fun load() {
        // Cancelling first keeps a slower earlier request from overwriting the newer lesson's
        // state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            mutableState.value = PracticalLessonDetailUiState(isLoading = true)
            runCatching {
                repository.lessonDetail(currentLessonId, fieldId)
            }.onSuccess { detail ->
                mutableState.value = PracticalLessonDetailUiState(isLoading = false, detail = detail)
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // Cancellation is rethrown just above, so a cancelled load never posts an error; a
                // blank message falls back to a fixed text.
                mutableState.value = PracticalLessonDetailUiState(
                    isLoading = false,
                    error = throwable.message.orEmpty().ifBlank { "考场课程详情加载失败" },
                )
            }
        }
    }

    companion object {
        fun factory(
            repository: PracticalRepository,
            lessonId: String,
            fieldId: String,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                PracticalLessonDetailViewModel(
                    repository = repository,
                    lessonId = lessonId,
                    fieldId = fieldId,
                )
            }
        }
    }
}
