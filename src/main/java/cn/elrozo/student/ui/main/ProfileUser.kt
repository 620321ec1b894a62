/*
 * Immutable value that groups a user's nickname, uid and avatar strings.
 */
package cn.elrozo.student.ui.main

data class ProfileUser(
    val nickname: String,
    val uid: String,
    val avatar: String,
)
