/*
 * Draws one coach-rank list entry by index and wraps the row's click in a remembered handler that
 * reports the coach id.
 */
package cn.elrozo.student.ui.school

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.elrozo.student.data.school.SchoolCoachRank

private class CoachRankItem(
    private val items: List<SchoolCoachRank>,
    private val imageBases: List<String>,
    private val onCoach: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val coach = items[index]
        val imageBases = imageBases
        // Keyed on the callback and the coach, so recompositions reuse one handler until either
        // changes.
        val onClick = remember(onCoach, coach) {
            CoachRankClick(onCoach, coach)
        }
        CoachRankRow(
            coach = coach,
            mediaRoots = imageBases,
            onClick = onClick
        )
    }
}
