/*
 * Summarizes one exam's counts, elapsed time, upload state and optional message.
 */
package cn.elrozo.student.data.theory

data class ExamSummary(
    val score: Int,
    val total: Int,
    val correct: Int,
    val wrong: Int,
    val unanswered: Int,
    val elapsedSeconds: Long,
    val uploaded: Boolean,
    val message: String? = null,
) {
    /**
     * The pass threshold is inclusive: a score of 90 passes and 89 fails.
     */
    val passed: Boolean
        get() = score >= 90
}
