/*
 * Holds a snapshot of the practical lessons screen: loading flag, fields, selected field, its
 * lessons, purchased lesson ids and error message.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalField
import cn.elrozo.student.data.practical.PracticalLesson

data class PracticalLessonsUiState(
    val isLoading: Boolean = true,
    val fields: List<PracticalField> = emptyList(),
    val selectedFieldId: String = "",
    val lessons: List<PracticalLesson> = emptyList(),
    val purchasedLessonIds: Set<String> = emptySet(),
    val error: String? = null,
)
