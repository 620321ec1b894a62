/*
 * Exposes learning progress for one practice key as a read-only state flow. Nothing loads at
 * construction; callers must invoke refresh. Until then the state stays at its default, which has
 * isLoading true. Logged-out users get an idle state without a repository call.
 */
package cn.elrozo.student.ui.answer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.TheoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VipLearningProgressViewModel(
    private val repository: TheoryRepository,
    private val key: PracticeKey,
    private val loggedIn: Boolean,
) : ViewModel() {
    private val mutableState = MutableStateFlow(VipLearningProgressUiState())
    val state = mutableState.asStateFlow()

    fun refresh() {
        // Logged out gives not loading, no progress and no error, so the UI shows neither a
        // spinner nor a failure.
        if (!loggedIn) {
            mutableState.value = VipLearningProgressUiState(
                isLoading = false,
                progress = null,
                error = null,
            )
            return
        }
        viewModelScope.launch {
            // Drops any earlier progress or error while the new request runs.
            mutableState.value = VipLearningProgressUiState(isLoading = true)
            runCatching { repository.vipLearningProgress(key) }
                .onSuccess {
                    mutableState.value = VipLearningProgressUiState(isLoading = false, progress = it)
                }
                .onFailure {
                    mutableState.value = VipLearningProgressUiState(
                        isLoading = false,
                        error = it.message.orEmpty().ifBlank { "VIP 学习进度加载失败" },
                    )
                }
        }
    }

    companion object {
        /**
         * loggedIn is fixed here for the model's lifetime, so a login change needs a new model.
         */
        fun factory(
            repository: TheoryRepository,
            key: PracticeKey,
            loggedIn: Boolean,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer { VipLearningProgressViewModel(repository, key, loggedIn) }
        }
    }
}
