package cn.elrozo.student.ui.practical

import androidx.compose.runtime.State

import cn.elrozo.student.data.practical.PracticalLesson

private class LessonClickAction(
    private val lesson: PracticalLesson,
    private val onLesson: (String, String) -> Unit,
    private val onBuy: (String, String) -> Unit,
    private val state: State<PracticalLessonsUiState>,
) : () -> Unit {
    /**
     * The purchase check reads state.value when clicked, not when built, so a later purchase opens
     * the lesson.
     */
    override fun invoke(): Unit = if (state.value.purchasedLessonIds.contains(lesson.id)) {
        onLesson(lesson.id, lesson.fieldId)
    } else {
        onBuy(lesson.id, lesson.fieldId)
    }
}
