/*
 * Drives the practical lessons screen. On creation it loads the city's fields, purchase status and
 * the chosen field's lessons in one pass, then reloads only the lessons when the user switches
 * field. Both paths run in one tracked coroutine, so starting one cancels the other, and they
 * publish through one state flow. Failures become an error message, and retry chooses which path
 * to rerun.
 */
package cn.elrozo.student.ui.practical

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.practical.PracticalField
import cn.elrozo.student.data.practical.PracticalRepository
import cn.elrozo.student.data.purchase.PurchaseRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PracticalLessonsViewModel(
    private val practicalRepository: PracticalRepository,
    private val purchaseRepository: PurchaseRepository,
    private val cityId: String,
    private val initialFieldId: String,
) : ViewModel() {

    private val mutableState = MutableStateFlow(PracticalLessonsUiState())
    val state: StateFlow<PracticalLessonsUiState> = mutableState.asStateFlow()

    /**
     * Holds the running load. Each new load or field switch cancels it first, so an older, slower
     * request cannot overwrite newer state.
     */
    private var loadJob: Job? = null

    init {
        load()
    }

    fun retry() {
        // If the selected field is among the loaded fields, only that field's lessons are loaded
        // again. After a failed initial load the fields list is empty, so the full load runs
        // instead.
        state.value.fields.firstOrNull { it.id == state.value.selectedFieldId }
            ?.let(::selectField)
            ?: load()
    }

    fun selectField(field: PracticalField) {
        // Reselecting the field already shown does nothing, except when an error is set, which
        // lets retry reload it.
        if (field.id == state.value.selectedFieldId && state.value.error == null) return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // copy keeps fields and purchasedLessonIds, and the old lessons are cleared so they
            // are not shown under the new field.
            mutableState.value = state.value.copy(
                isLoading = true,
                selectedFieldId = field.id,
                lessons = emptyList(),
                error = null,
            )
            runCatching {
                practicalRepository.lessons(SUBJECT, field.id)
            }.onSuccess { lessons ->
                mutableState.value = state.value.copy(
                    isLoading = false,
                    lessons = lessons,
                )
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // Cancellation is rethrown so a cancelled switch shows no error. Other failures
                // keep the new field selected with no lessons, and the fixed message is used when
                // the exception message is blank.
                mutableState.value = state.value.copy(
                    isLoading = false,
                    error = throwable.message.orEmpty().ifBlank { "考场课程加载失败" },
                )
            }
        }
    }

    private fun load() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Resets to the defaults, which means isLoading is true and there are no fields.
            mutableState.value = PracticalLessonsUiState()
            runCatching {
                val fields = practicalRepository.lessonFields(SUBJECT, cityId)
                // initialFieldId is preferred. If it matches no field, the first field is taken,
                // and an empty list throws, which lands in onFailure.
                val selectedField = fields.firstOrNull { it.id == initialFieldId }
                    ?: fields.firstOrNull()
                    ?: error("当前城市暂无考场课程")
                val purchasedLessonIds = purchaseRepository.status().lessonIds
                val lessons = practicalRepository.lessons(SUBJECT, selectedField.id)
                PracticalLessonsUiState(
                    isLoading = false,
                    fields = fields,
                    selectedFieldId = selectedField.id,
                    lessons = lessons,
                    purchasedLessonIds = purchasedLessonIds,
                )
            }.onSuccess { nextState ->
                mutableState.value = nextState
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // Any failure drops the fields, so a later retry runs this full load again.
                mutableState.value = PracticalLessonsUiState(
                    isLoading = false,
                    error = throwable.message.orEmpty().ifBlank { "考场课程加载失败" },
                )
            }
        }
    }

    companion object {
        private const val SUBJECT = "k3"

        fun factory(
            practicalRepository: PracticalRepository,
            purchaseRepository: PurchaseRepository,
            cityId: String,
            initialFieldId: String,
        ): ViewModelProvider.Factory = viewModelFactory {
            // The factory captures the repositories and ids so the ViewModel can be built with
            // constructor arguments.
            initializer {
                PracticalLessonsViewModel(
                    practicalRepository = practicalRepository,
                    purchaseRepository = purchaseRepository,
                    cityId = cityId,
                    initialFieldId = initialFieldId,
                )
            }
        }
    }
}
