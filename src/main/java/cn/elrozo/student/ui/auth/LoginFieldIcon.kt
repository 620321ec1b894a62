/*
 * Lists the two icons a login field can show: account or lock.
 */
package cn.elrozo.student.ui.auth

enum class LoginFieldIcon {
    Account,
    Lock
}
