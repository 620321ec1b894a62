/*
 * Snapshot of one study-profile submission: progress, outcome message and result flags.
 */
package cn.elrozo.student.ui.profile

data class StudySelectionUiState(
    val isWorking: Boolean = false,
    val message: String = "",
    val isError: Boolean = false,
    val completed: Boolean = false,
)
