/*
 * Loads the status of one trade number when the view model is created and again on retry. Each
 * load marks the state as loading and then replaces it with either the fetched status or an error.
 * The factory passes in the repository and trade number.
 */
package cn.elrozo.student.ui.payment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import cn.elrozo.student.data.payment.PaymentRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PaymentStatusViewModel(
    private val repository: PaymentRepository,
    private val tradeNumber: String,
) : ViewModel() {
    private val mutableState = MutableStateFlow(PaymentStatusUiState())
    /**
     * This is a read-only view; only this class writes through mutableState.
     */
    val state: StateFlow<PaymentStatusUiState> = mutableState.asStateFlow()

    init {
        load()
    }

    /**
     * Each call starts a new load without cancelling earlier ones, so whichever finishes last sets
     * the state.
     */
    fun retry() = load()

    private fun load() {
        viewModelScope.launch {
            // Keep the last known status visible while reloading.
            mutableState.update { it.copy(isLoading = true, error = null) }
            // A failure replaces the whole state, which clears status; a null or blank exception
            // message falls back to the fixed text.
            runCatching { repository.status(tradeNumber) }
                .onSuccess { status ->
                    mutableState.value = PaymentStatusUiState(isLoading = false, status = status)
                }
                .onFailure { error ->
                    mutableState.value = PaymentStatusUiState(
                        isLoading = false,
                        error = error.message?.takeIf(String::isNotBlank) ?: "支付状态查询失败",
                    )
                }
        }
    }

    companion object {
        fun factory(repository: PaymentRepository, tradeNumber: String): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { PaymentStatusViewModel(repository, tradeNumber) }
            }
    }
}
