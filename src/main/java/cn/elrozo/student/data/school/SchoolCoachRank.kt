package cn.elrozo.student.data.school

/**
 * 教练排名领域模型
 */
data class SchoolCoachRank(
    val id: String,
    val name: String,
    val avatarUrl: String,
    val schoolId: String,
    val schoolName: String,
    val recommended: Boolean,
    val score: Int,
    val teachingYears: Int?,
    val distanceKm: Double?,
    val discount: Double?,
    val tags: List<String>
)
