/*
 * Loads the user's notices from the repository when the view model is created and again on retry,
 * and exposes each outcome as a read-only state flow. Each load first resets to the default
 * loading state, then replaces it with either the list or an error.
 */
package cn.elrozo.student.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import cn.elrozo.student.data.user.UserRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UserMessageViewModel(
    private val repository: UserRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow(UserMessageUiState())
    val state: StateFlow<UserMessageUiState> = mutableState.asStateFlow()

    init { load() }

    fun retry() = load()

    private fun load() {
        // Resetting clears earlier messages and errors, so the screen shows a plain loading state.
        mutableState.value = UserMessageUiState()
        viewModelScope.launch {
            // Any thrown failure becomes an error state, and a null or blank message falls back to
            // a fixed text.
            runCatching { repository.messages() }
                .onSuccess { messages ->
                    mutableState.value = UserMessageUiState(isLoading = false, messages = messages)
                }.onFailure { failure ->
                    mutableState.value = UserMessageUiState(
                        isLoading = false,
                        error = failure.message.orEmpty().ifBlank { "消息加载失败" },
                    )
                }
        }
    }

    companion object {
        fun factory(repository: UserRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { UserMessageViewModel(repository) }
        }
    }
}
