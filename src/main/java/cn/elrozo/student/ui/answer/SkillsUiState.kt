/*
 * Holds an immutable snapshot of the skills screen's categories, selection, lessons and status
 * messages.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.TheoryCategory

/**
 * The defaults start loading, with nothing selected.
 */
data class SkillsUiState(
    val categories: List<TheoryCategory> = emptyList(),
    val selectedCategoryId: String? = null,
    val lessons: List<TheoryCategory> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
    val progressMessage: String? = null,
)
