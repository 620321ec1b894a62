/*
 * Holds one order record as received from the API, with every field optional and stored as text.
 */
package cn.elrozo.student.data.user

data class UserOrderDto(
    val title: String? = null,
    val pay_time: String? = null,
    val exp_time: String? = null,
    val logo: String? = null,
    val km: String? = null,
    val url: String? = null,
    val type_id: String? = null,
    val lesson_id: String? = null,
    val field_id: String? = null,
)
