/*
 * Adapts a coach-rank row click into a no-argument callback that passes on that coach's id.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.SchoolCoachRank

internal class CoachRankClick(
    private val onCoach: (String) -> Unit,
    private val coach: SchoolCoachRank,
) : () -> Unit {
    override fun invoke() {
        onCoach(coach.id)
    }
}
