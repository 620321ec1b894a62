/*
 * Holds the state for the account settings actions and exposes it as one read-only StateFlow.
 * logout and logOff both go through runAction, which marks the state as working and runs the
 * repository call in viewModelScope. It then replaces the state with either a success message and
 * sessionCleared, or an error message. loginRequired sets an error message directly, without
 * calling the repository.
 */
package cn.elrozo.student.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.auth.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class UserSettingsViewModel(
    private val repository: AuthRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow(UserSettingsUiState())
    val state: StateFlow<UserSettingsUiState> = mutableState.asStateFlow()

    fun loginRequired(action: String) {
        mutableState.value = UserSettingsUiState(message = "未登录，$action", isError = true)
    }

    fun logout() {
        // The logout block always returns its own success text, while logOff passes on the
        // repository's string, so a blank result from logOff falls back to the given success text.
        runAction("退出登录成功", "退出登录失败") {
            repository.logout()
            "退出登录成功"
        }
    }

    fun logOff() {
        runAction("账号已注销", "账号注销失败") { repository.logOff() }
    }

    private fun runAction(successMessage: String, failureMessage: String, action: suspend () -> String) {
        // A call made while an action is still running is ignored; isWorking goes false again only
        // when the launched block replaces the state.
        if (state.value.isWorking) return
        // Replaces the whole state, which clears any earlier message, sessionCleared or isError
        // flag.
        mutableState.value = UserSettingsUiState(isWorking = true)
        viewModelScope.launch {
            // A blank result or exception message falls back to the given text. Every failure also
            // sets isError.
            runCatching { action() }
                .onSuccess { mutableState.value = UserSettingsUiState(message = it.ifBlank { successMessage }, sessionCleared = true) }
                .onFailure { mutableState.value = UserSettingsUiState(message = it.message.orEmpty().ifBlank { failureMessage }, isError = true) }
        }
    }

    companion object {
        /**
         * Builds a factory that hands the same repository to each view model it creates.
         */
        fun factory(repository: AuthRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { UserSettingsViewModel(repository) }
        }
    }
}
