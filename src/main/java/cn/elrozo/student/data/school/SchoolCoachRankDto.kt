package cn.elrozo.student.data.school

/**
 * 教练排名
 */
data class SchoolCoachRankDto(
    val id: String? = null,
    val nickname: String? = null,
    val head_portrait: String? = null,
    val school_id: String? = null,
    val school_name: String? = null,
    val is_rem: Int? = null,
    val score: String? = null,
    val age: String? = null,
    val distance: String? = null,
    val discount: String? = null,
    val tags: List<SchoolTagDto>? = null
)
