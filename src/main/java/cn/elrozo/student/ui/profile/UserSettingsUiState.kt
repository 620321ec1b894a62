/*
 * Settings screen state, with a flag that reports the session was cleared.
 */
package cn.elrozo.student.ui.profile

internal data class UserSettingsUiState(
    val isWorking: Boolean = false,
    val message: String = "",
    val isError: Boolean = false,
    val sessionCleared: Boolean = false,
)
