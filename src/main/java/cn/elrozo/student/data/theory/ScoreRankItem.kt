/*
 * Holds one leaderboard row, with the elapsed time in seconds beside the score.
 */
package cn.elrozo.student.data.theory

data class ScoreRankItem(
    val id: String,
    val nickname: String,
    val avatarUrl: String,
    val elapsedSeconds: Long,
    val score: Int,
)
