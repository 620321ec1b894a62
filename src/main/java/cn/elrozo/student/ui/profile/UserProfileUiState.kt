/*
 * Profile screen snapshot: a busy flag plus a success or error message.
 */
package cn.elrozo.student.ui.profile

internal data class UserProfileUiState(
    val isWorking: Boolean = false,
    val message: String = "",
    val isError: Boolean = false,
)
