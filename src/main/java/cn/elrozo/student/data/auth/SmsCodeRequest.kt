/*
 * Requests an SMS code for a phone number; type is 2 unless given.
 */
package cn.elrozo.student.data.auth

data class SmsCodeRequest(
    val phone: String,
    val type: Int = 2
)
