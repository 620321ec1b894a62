/*
 * Order screen state for one page; the page defaults to 1 and both navigation flags start false.
 */
package cn.elrozo.student.ui.profile

import cn.elrozo.student.data.user.UserOrder

data class UserOrderUiState(
    val isLoading: Boolean = true,
    val orders: List<UserOrder> = emptyList(),
    val page: Int = 1,
    val pageCount: Int = 1,
    val hasPrevious: Boolean = false,
    val hasNext: Boolean = false,
    val error: String? = null,
)
