package cn.elrozo.student.data.school

/**
 * 驾校详情
 */
data class SchoolDetail(
    val school: School,
    val coaches: List<SchoolCoach>,
    val coachCount: Int,
    val studentCount: Int
)
