/*
 * State for the exam intro screen: loading at first, then scores, a transient message and a load
 * error.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.ExamScoreItem

data class ExamIntroUiState(
    val isLoading: Boolean = true,
    val scores: List<ExamScoreItem> = emptyList(),
    val message: String? = null,
    val error: String? = null
)
