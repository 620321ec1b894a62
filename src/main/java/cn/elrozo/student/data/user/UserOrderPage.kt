/*
 * Holds one page of orders and derives the paging flags from the total.
 */
package cn.elrozo.student.data.user

import kotlin.math.max

data class UserOrderPage(
    val orders: List<UserOrder>,
    val page: Int,
    val pageSize: Int,
    val total: Int,
) {
    /**
     * The page count is rounded up and is at least 1, so a total of 23 with a page size of 10
     * gives 3 pages, and a total of 0 still gives 1.
     */
    val pageCount: Int = max(1, (total + pageSize - 1) / pageSize)
    val hasPrevious: Boolean = page > 1
    val hasNext: Boolean = page < pageCount
}
