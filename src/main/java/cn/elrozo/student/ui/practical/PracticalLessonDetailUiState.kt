/*
 * Immutable snapshot of the lesson-detail screen: loading flag, loaded detail, or error message.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalLessonDetail

data class PracticalLessonDetailUiState(
    val isLoading: Boolean = true,
    val detail: PracticalLessonDetail? = null,
    val error: String? = null,
)
