/*
 * Pairs a nickname with an avatar string as one immutable value.
 */
package cn.elrozo.student.ui.answer

data class ExamProfile(
    val nickname: String,
    val avatar: String
)
