/*
 * Offers two ways to log in: by phone or by password.
 */
package cn.elrozo.student.ui.auth

enum class LoginMode {
    Phone,
    Password
}
