/*
 * Loads one notice by its id as soon as the view model is created and exposes loading, result or
 * error through a state flow. retry runs the same fetch again. The factory binds the repository
 * and message id, so each screen instance fetches its own message.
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

class UserMessageDetailViewModel(
    private val repository: UserRepository,
    private val messageId: String,
) : ViewModel() {
    private val mutableState = MutableStateFlow(UserMessageDetailUiState())
    val state: StateFlow<UserMessageDetailUiState> = mutableState.asStateFlow()

    init {
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        // Resets to a fresh loading state, dropping any earlier notice or error before fetching
        // again.
        mutableState.value = UserMessageDetailUiState(isLoading = true)
        viewModelScope.launch {
            runCatching {
                // A thrown exception becomes the error text. A fixed message is used when the
                // exception's message is null or blank.
                repository.message(messageId)
            }.onSuccess { notice ->
                mutableState.value = UserMessageDetailUiState(notice = notice, isLoading = false)
            }.onFailure { error ->
                mutableState.value = UserMessageDetailUiState(
                    error = error.message.orEmpty().ifBlank { "消息详情加载失败" },
                    isLoading = false,
                )
            }
        }
    }

    companion object {
        fun factory(
            repository: UserRepository,
            messageId: String,
        ): ViewModelProvider.Factory {
            return viewModelFactory {
                initializer {
                    UserMessageDetailViewModel(repository = repository, messageId = messageId)
                }
            }
        }
    }
}
