/*
 * Bundles the rank rows with a single flag saying whether the current user is ranked.
 */
package cn.elrozo.student.data.theory

data class ScoreRankResult(
    val items: List<ScoreRankItem>,
    val currentUserRanked: Boolean,
)
