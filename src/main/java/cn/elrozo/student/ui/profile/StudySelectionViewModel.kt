/*
 * Saves a student's study choices and exposes the outcome as one state flow. submit first updates
 * the profile through the repository, then records the subject and driver in the selection store.
 * The whole state is replaced when a save starts, when it succeeds and when it fails. The
 * companion factory supplies both dependencies.
 */
package cn.elrozo.student.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.user.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StudySelectionViewModel(
    private val repository: UserRepository,
    private val selectionStore: PracticalSelectionStore,
) : ViewModel() {
    private val mutableState = MutableStateFlow(StudySelectionUiState())
    val state: StateFlow<StudySelectionUiState> = mutableState.asStateFlow()

    fun submit(
        driver: String,
        subject: String,
        cityId: String,
        isStudying: Boolean,
    ) {
        // Ignores calls while a save is still running, so a double tap cannot submit twice.
        if (state.value.isWorking) return
        // Replacing the state rather than copying it clears any earlier message, error or
        // completed flag.
        mutableState.value = StudySelectionUiState(isWorking = true)
        viewModelScope.launch {
            runCatching {
                repository.updateStudyProfile(driver, subject, cityId, isStudying)
                // Runs only if the profile update returned without throwing. An exception from
                // either call goes to onFailure.
                selectionStore.selectStudy(subject, driver)
            }.onSuccess {
                // Both result states leave isWorking at its default of false, which lets submit
                // run again.
                mutableState.value = StudySelectionUiState(message = "学习信息保存成功", completed = true)
            }.onFailure { error ->
                mutableState.value = StudySelectionUiState(
                    message = error.message.orEmpty().ifBlank { "学习信息保存失败" },
                    isError = true,
                )
            }
        }
    }

    companion object {
        fun factory(
            repository: UserRepository,
            selectionStore: PracticalSelectionStore,
        ): ViewModelProvider.Factory {
            return viewModelFactory {
                initializer {
                    StudySelectionViewModel(repository = repository, selectionStore = selectionStore)
                }
            }
        }
    }
}
