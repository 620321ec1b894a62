package cn.elrozo.student.data.school

/**
 * 教练排名分页结果
 */
data class SchoolCoachRankPage(
    val items: List<SchoolCoachRank>,
    val hasMore: Boolean
)
