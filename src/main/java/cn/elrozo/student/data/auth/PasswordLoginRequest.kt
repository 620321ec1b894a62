/*
 * Bundles username, pwd and group for a password login; none may be null.
 */
package cn.elrozo.student.data.auth

data class PasswordLoginRequest(
    val username: String,
    val pwd: String,
    val group: String
)
