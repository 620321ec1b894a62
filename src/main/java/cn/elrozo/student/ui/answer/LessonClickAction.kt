/*
 * Handles a tap on a lesson. Free lessons open at once. Any other lesson goes through openPremium,
 * together with the login flag, the current purchase gate and the login, buy and open callbacks.
 */
package cn.elrozo.student.ui.answer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.elrozo.student.data.theory.TheoryCategory

private class LessonClickAction(
    private val lesson: TheoryCategory,
    private val loggedIn: Boolean,
    private val onLogin: () -> Unit,
    private val onBuy: () -> Unit,
    private val skillsViewModel: SkillsViewModel,
    private val allowedVideoBases: List<String>,
    private val onPractice: (Int, String) -> Unit,
    private val videoError: MutableState<String?>,
    private val videoLesson: MutableState<TheoryCategory?>,
    private val gate: State<PurchaseGateUiState>
) : () -> Unit {
    override fun invoke() {
        // The open action is built on each tap, so it captures this lesson and the shared video
        // state.
        val onOpen = OpenLessonAction(
            skillsViewModel,
            lesson,
            allowedVideoBases,
            onPractice,
            videoError,
            videoLesson
        )
        if (lesson.free) {
            onOpen()
        } else {
            // gate.value is read at tap time, so the latest purchase state applies.
            openPremium(loggedIn, gate.value, onLogin, onBuy, onOpen)
        }
    }
}
