/*
 * Bundles phone, code and group for a phone login; none may be null.
 */
package cn.elrozo.student.data.auth

data class PhoneLoginRequest(
    val phone: String,
    val code: String,
    val group: String
)
