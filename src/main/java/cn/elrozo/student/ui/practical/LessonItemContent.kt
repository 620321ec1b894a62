/*
 * Renders one lesson row per list index and marks it purchased when its id is among the current UI
 * state's purchased ids. The row's click action reads that state again at tap time. It calls
 * onLesson for a purchased lesson and onBuy otherwise, and passes both the lesson id and the field
 * id.
 */
package cn.elrozo.student.ui.practical

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import cn.elrozo.student.data.practical.PracticalLesson

private class LessonItemContent(
    private val items: List<PracticalLesson>,
    private val mediaBaseUrl: String,
    private val state: State<PracticalLessonsUiState>,
    private val onLesson: (String, String) -> Unit,
    private val onBuy: (String, String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val lesson = items[index]
        val purchased = state.value.purchasedLessonIds.contains(lesson.id)
        // Remembered against state, lesson and both callbacks, so recomposition keeps one action
        // object until any of them changes.
        val onClick = remember(state, lesson, onLesson, onBuy) {
            LessonClickAction(lesson, onLesson, onBuy, state)
        }
        PracticalLessonRow(
            lesson = lesson,
            mediaBaseUrl = mediaBaseUrl,
            purchased = purchased,
            onClick = onClick,
        )
    }
}

private class LessonClickAction(
    private val lesson: PracticalLesson,
    private val onLesson: (String, String) -> Unit,
    private val onBuy: (String, String) -> Unit,
    private val state: State<PracticalLessonsUiState>,
) : () -> Unit {
    override fun invoke(): Unit = if (state.value.purchasedLessonIds.contains(lesson.id)) {
        onLesson(lesson.id, lesson.fieldId)
    } else {
        onBuy(lesson.id, lesson.fieldId)
    }
}
