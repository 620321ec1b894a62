/*
 * Holds one ranking entry, and every field is a nullable String that defaults to null.
 */
package cn.elrozo.student.data.theory

data class ScoreRankDto(
    val member_id: String? = null,
    val id: String? = null,
    val span: String? = null,
    val scores: String? = null,
    val nickname: String? = null,
    val head_portrait: String? = null
)
