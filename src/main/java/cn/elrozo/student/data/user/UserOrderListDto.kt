/*
 * Holds the API's raw order list together with the reported total count.
 */
package cn.elrozo.student.data.user

data class UserOrderListDto(
    val count: Int? = null,
    val list: List<UserOrderDto>? = null,
)
