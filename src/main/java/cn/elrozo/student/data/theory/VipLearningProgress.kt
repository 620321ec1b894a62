/*
 * Holds progress counts and derives a completion flag from each one against a fixed threshold.
 */
package cn.elrozo.student.data.theory

data class VipLearningProgress(
    val completedSkills: Int,
    val totalSkills: Int,
    val completedVip500Sets: Int,
    val passedExams: Int,
    val passedRarePapers: Int,
) {
    /**
     * False when totalSkills is zero, so an empty skill set never counts as completed.
     */
    val skillsCompleted: Boolean get() = totalSkills > 0 && completedSkills >= totalSkills
    val vip500Completed: Boolean get() = completedVip500Sets >= 5
    val examsCompleted: Boolean get() = passedExams >= 10
    val rarePapersCompleted: Boolean get() = passedRarePapers >= 2
}
