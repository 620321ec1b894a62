/*
 * Profile stats with nested ProfileExamStatsDto scores plus err and collection integers, all
 * nullable.
 */
package cn.elrozo.student.data.user

data class ProfileStatsDto(
    val scores: ProfileExamStatsDto? = null,
    val err: Int? = null,
    val collection: Int? = null,
)
