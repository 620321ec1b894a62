package cn.elrozo.student.data.school

/**
 * 教练列表区域
 */
data class SchoolCoachSectionDto(
    val count: String? = null,
    val list: List<SchoolCoachDto>? = null
)
