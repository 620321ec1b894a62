/*
 * Holds an immutable login state whose defaults mean idle: nothing sending, no countdown, no
 * message.
 */
package cn.elrozo.student.ui.auth

data class LoginUiState(
    val isSendingCode: Boolean = false,
    val codeCountdown: Int = 0,
    val isLoggingIn: Boolean = false,
    val loginCompleted: Boolean = false,
    val needsStudyProfile: Boolean = false,
    val message: String? = null
)
