/*
 * Holds the purchase gate state for one subject and fills it from the repository on each refresh.
 * A refresh cancels any earlier load. It then fetches the entitlement status and, in the same
 * coroutine, the content module ids, so the second request starts only after the first has
 * settled. The two loads report separately: isLoading and error for status, isContentLoading and
 * contentError for content. When not logged in, no request is made and both loading flags are
 * cleared at once.
 */
package cn.elrozo.student.ui.answer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.purchase.PurchaseRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PurchaseGateViewModel(
    private val repository: PurchaseRepository,
    private val subject: String,
    private val loggedIn: Boolean
) : ViewModel() {
    private val mutableState = MutableStateFlow(PurchaseGateUiState())
    val state: StateFlow<PurchaseGateUiState> = mutableState.asStateFlow()

    private var refreshJob: Job? = null

    fun refresh() {
        // Cancelling first keeps a slower earlier load from overwriting the newer state.
        refreshJob?.cancel()

        if (!loggedIn) {
            mutableState.value = PurchaseGateUiState(isLoading = false, hasVip = false, isContentLoading = false)
            return
        }

        // Starts from a fresh state, so ids, flags and errors from an earlier refresh are dropped
        // rather than shown while loading.
        mutableState.value = PurchaseGateUiState(isLoading = true, isContentLoading = true)
        refreshJob = viewModelScope.launch {
            // A failure here is caught, so the content load below still runs.
            runCatching { repository.status() }
                .onSuccess { status ->
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            hasVip = status.hasVip(subject),
                            purchasedLessonIds = status.lessonIds,
                            error = null
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // Only non-cancellation failures get here; cancellation is rethrown so a
                    // cancelled job writes nothing.
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            error = error.message.orEmpty().ifBlank { "权益状态加载失败" }
                        )
                    }
                }

            runCatching { repository.entitlementModuleIds() }
                .onSuccess { moduleIds ->
                    mutableState.update {
                        it.copy(
                            isContentLoading = false,
                            contentModuleIds = moduleIds,
                            contentError = null
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    mutableState.update {
                        it.copy(
                            isContentLoading = false,
                            contentError = error.message.orEmpty().ifBlank { "课程权限加载失败" }
                        )
                    }
                }
        }
    }

    companion object {
        /**
         * Gives the provider a factory that builds this ViewModel with the given arguments.
         */
        fun factory(repository: PurchaseRepository, subject: String, loggedIn: Boolean): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                PurchaseGateViewModel(repository, subject, loggedIn)
            }
        }
    }
}
