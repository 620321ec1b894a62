/*
 * Runs a claim submission through UserRepository and publishes its progress as a read-only state
 * flow. submit swaps in a working snapshot, calls the repository in viewModelScope, then swaps in
 * a success or error snapshot. acknowledgeSuccess later clears only the success flag. Instances
 * come from the companion factory.
 */
package cn.elrozo.student.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.user.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class ClaimViewModel(private val repository: UserRepository) : ViewModel() {
    private val mutableState: MutableStateFlow<ClaimUiState> = MutableStateFlow(ClaimUiState())

    val state: StateFlow<ClaimUiState> = this.mutableState.asStateFlow()

    fun submit (identityNumber: String, realName: String, examDate: String) {
        // Refuses a repeat submit while one is running and after one has succeeded; a failure
        // leaves completed false, so the user can retry.
        if (this.state.value.isWorking || this.state.value.completed) {
            return
        }
        this.mutableState.value = ClaimUiState(isWorking = true)
        this.viewModelScope.launch {
            val result = runCatching { this@ClaimViewModel.repository.submitClaim(identityNumber, realName, examDate) }
            result.onSuccess { message ->
                    mutableState.value = ClaimUiState(completed = true, showSuccess = true, message = message)
            }.exceptionOrNull()?.let { error ->
                val message = (error.message ?: "").ifBlank { "理赔资料提交失败" }
                // A null or blank exception message is replaced by a fixed fallback text.
                mutableState.value = ClaimUiState(error = message)
            }
        }
    }

    fun acknowledgeSuccess () {
        // copy keeps completed true, so later submits are still refused.
        this.mutableState.value = this.mutableState.value.copy(showSuccess = false)
    }

    companion object {
        fun factory (repository: UserRepository): ViewModelProvider.Factory {
            return viewModelFactory {
                    initializer  {
                        ClaimViewModel(repository)
                    }
            }
        }
    }
}
