/*
 * Runs one profile edit at a time against the repository and exposes progress and outcome through
 * a read-only StateFlow. Each save goes through runAction, which marks the state busy, launches
 * the suspend call in viewModelScope, then replaces the state with a success or error message.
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class UserProfileViewModel(private val repository: UserRepository) : ViewModel() {
    private val mutableState = MutableStateFlow(UserProfileUiState())
    val state: StateFlow<UserProfileUiState> = mutableState.asStateFlow()

    fun saveNickname(nickname: String) {
        runAction("昵称修改成功") {
            repository.updateNickname(nickname)
        }
    }

    fun saveGender(gender: Int) {
        runAction("性别修改成功") {
            repository.updateGender(gender)
        }
    }

    private fun runAction(successMessage: String, action: suspend () -> Unit) {
        // A call made while another is still running is dropped, not queued.
        if (state.value.isWorking) return
        // Replacing the whole state also clears the previous message.
        mutableState.value = UserProfileUiState(isWorking = true)
        viewModelScope.launch {
            runCatching {
                action()
            }.onSuccess {
                mutableState.value = UserProfileUiState(message = successMessage)
            }.onFailure { error ->
                mutableState.update {
                    // A null or blank exception message falls back to the fixed failure text.
                    UserProfileUiState(message = error.message.orEmpty().ifBlank { "修改失败" }, isError = true)
                }
            }
        }
    }

    companion object {
        /**
         * Lets the lifecycle factory API supply the repository.
         */
        fun factory(repository: UserRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { UserProfileViewModel(repository) }
        }
    }
}
