package cn.elrozo.student.ui.profile

/**
 * Subtitle defaults to empty, so options without one can omit it.
 */
data class StudyOption(
    val key: String,
    val label: String,
    val subtitle: String = "",
    val icon: Int,
)
