/*
 * Pages through the user's orders from the repository, starting at page 1 when the view model is
 * created. previous and next move one page only when the last result allowed it, and retry repeats
 * the last requested page. A successful load replaces the whole state with the repository's page
 * result, while a failure keeps the shown orders and page and only adds an error.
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

class UserOrderViewModel(
    private val repository: UserRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow(UserOrderUiState())
    val state: StateFlow<UserOrderUiState> = mutableState.asStateFlow()
    /**
     * Page of the latest load, which can differ from state.page after a failure: if you are on
     * page 2 and next fails, state stays on 2 while retry asks for 3.
     */
    private var requestedPage = 1

    init { load(1) }

    fun retry() = load(requestedPage)

    fun previous() {
        if (state.value.hasPrevious) load(state.value.page - 1)
    }

    fun next() {
        if (state.value.hasNext) load(state.value.page + 1)
    }

    private fun load(page: Int) {
        // Ignore new requests while a page is loading over already shown orders.
        if (state.value.isLoading && state.value.orders.isNotEmpty()) return
        requestedPage = page
        // copy keeps the current orders visible while loading and clears any old error.
        mutableState.value = state.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            runCatching { repository.orders(page) }
                .onSuccess { orders ->
                    mutableState.value = UserOrderUiState(
                        isLoading = false,
                        orders = orders.orders,
                        page = orders.page,
                        pageCount = orders.pageCount,
                        hasPrevious = orders.hasPrevious,
                        hasNext = orders.hasNext,
                    )
                }
                .onFailure { failure ->
                    mutableState.value = state.value.copy(
                        isLoading = false,
                        error = failure.message.orEmpty().ifBlank { "订单加载失败" },
                    )
                }
        }
    }

    companion object {
        fun factory(repository: UserRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { UserOrderViewModel(repository) }
        }
    }
}
