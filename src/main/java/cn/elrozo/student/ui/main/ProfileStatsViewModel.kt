/*
 * Loads the dashboard numbers for one practice key and publishes them through a single StateFlow
 * of ProfileStatsUiState. Every load runs when the ViewModel is built and again on retry. Each
 * load cancels the previous job and resets the state. It then reads the local stats and, only when
 * logged in, fetches the remote stats. If the local read fails, the load ends in an error state.
 * If the remote call fails, the local numbers are kept and a warning is added. The companion
 * factory passes its four values to the constructor unchanged.
 */
package cn.elrozo.student.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.TheoryRepository
import cn.elrozo.student.data.user.UserRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProfileStatsViewModel(
    private val theoryRepository: TheoryRepository,
    private val userRepository: UserRepository,
    private val practiceKey: PracticeKey,
    private val loggedIn: Boolean,
) : ViewModel() {
    private val mutableState = MutableStateFlow(ProfileStatsUiState())
    val state: StateFlow<ProfileStatsUiState> = mutableState.asStateFlow()
    /**
     * Kept so that the next load can cancel a load that is still running before it starts again.
     */
    private var loadJob: Job? = null

    init {
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        // Cancels the earlier load so that its result does not compete with the new one for the
        // shared state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Publishes a fresh default state before reading, which replaces whatever the earlier
            // attempt left.
            mutableState.value = ProfileStatsUiState()
            val local = runCatching {
                theoryRepository.localProfileStats(practiceKey)
            }
            local.exceptionOrNull()?.let {
                // Cancellation must propagate rather than become an error state, because
                // runCatching would otherwise swallow it when retry cancels this job.
                if (it is CancellationException) throw it
                // A missing or blank message falls back to the fixed text, so this error never
                // shows empty.
                mutableState.value = ProfileStatsUiState(
                    isLoading = false,
                    error = it.message.orEmpty().ifBlank { "学习统计加载失败" },
                )
                return@launch
            }
            // This cannot throw, because the failure case returned above.
            val localStats = local.getOrThrow()
            // Remote stats are optional; a failure only yields a message alongside the local stats.
            val remote = if (loggedIn) {
                // After this step, remote is null when logged out, a success, or a failure that is
                // not a cancellation.
                runCatching {
                    userRepository.profileStats(
                        subject = practiceKey.subject,
                        driver = practiceKey.driver,
                    )
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                }
            } else {
                null
            }
            // Answered count and accuracy always come from the local stats. On a remote success,
            // the remote values win. Otherwise the error and favorite counts fall back to the
            // local values, and the exam average and count become 0.0 and 0. For example, a
            // logged-out user with a local errorCount of 7 gets errorCount 7 and examCount 0. The
            // warning is null unless the remote call failed.
            mutableState.value = ProfileStatsUiState(
                isLoading = false,
                stats = ProfileDashboardStats(
                    answeredCount = localStats.answeredCount,
                    accuracyPercent = localStats.accuracyPercent,
                    examAverage = remote?.getOrNull()?.examAverage ?: 0.0,
                    examCount = remote?.getOrNull()?.examCount ?: 0,
                    errorCount = remote?.getOrNull()?.errorCount ?: localStats.errorCount,
                    favoriteCount = remote?.getOrNull()?.favoriteCount ?: localStats.favoriteCount,
                ),
                warning = remote?.exceptionOrNull()?.message,
            )
        }
    }

    companion object {
        fun factory(
            theoryRepository: TheoryRepository,
            userRepository: UserRepository,
            practiceKey: PracticeKey,
            loggedIn: Boolean,
        ): ViewModelProvider.Factory = viewModelFactory {
            // Builds a new instance from exactly the four values that were given to factory.
            initializer {
                ProfileStatsViewModel(
                    theoryRepository = theoryRepository,
                    userRepository = userRepository,
                    practiceKey = practiceKey,
                    loggedIn = loggedIn,
                )
            }
        }
    }
}
