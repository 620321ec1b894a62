/*
 * Loads one school's detail by a fixed id when created and on retry, and exposes the outcome as a
 * StateFlow. Each load resets to the empty state, which reads as loading, and then stores either
 * the detail or an error message.
 */
package cn.elrozo.student.ui.school

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import cn.elrozo.student.data.school.SchoolRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SchoolDetailViewModel(
    private val repository: SchoolRepository,
    private val schoolId: String,
) : ViewModel() {
    private val mutableState = MutableStateFlow(SchoolDetailUiState())
    val state: StateFlow<SchoolDetailUiState> = this.mutableState.asStateFlow()

    init {
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        // Clearing both fields first makes isLoading true again during a retry.
        mutableState.value = SchoolDetailUiState()
        viewModelScope.launch {
            runCatching { repository.detail(schoolId) }
                .onSuccess { value ->
                    mutableState.value = SchoolDetailUiState(detail = value)
                }
                .onFailure { value ->
                    if (value is CancellationException) {
                        // runCatching also catches coroutine cancellation, and rethrowing it lets
                        // a cleared ViewModel's job end instead of writing an error state.
                        throw value
                    }
                    mutableState.value = SchoolDetailUiState(error = value.visibleMessage())
                }
        }
    }

    companion object {
        fun factory(
            repository: SchoolRepository,
            schoolId: String,
        ): ViewModelProvider.Factory {
            val builder: InitializerViewModelFactoryBuilder = InitializerViewModelFactoryBuilder()
            // The factory captures schoolId, so each instance it creates is tied to that one
            // school.
            builder.addInitializer(SchoolDetailViewModel::class) {
                SchoolDetailViewModel(
                    repository = repository,
                    schoolId = schoolId
                )
            }
            return builder.build()
        }
    }
}
