/*
 * Carries the raw score rank reply, where every field is nullable and the snake_case is_rank keeps
 * its key name.
 */
package cn.elrozo.student.data.theory

data class ScoreRankPayload(
    val status: Int? = null,
    val list: List<ScoreRankDto>? = null,
    val is_rank: Int? = null,
    val msg: String? = null,
)
