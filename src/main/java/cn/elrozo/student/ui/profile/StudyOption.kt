package cn.elrozo.student.ui.profile

import androidx.annotation.DrawableRes

/**
 * key is the value compared against the selection and submitted. label and subtitle are only
 * displayed. SubjectOption never shows subtitle. Subtitle defaults to empty, so options without
 * one can omit it.
 */
data class StudyOption(
    val key: String,
    val label: String,
    val subtitle: String = "",
    @DrawableRes val icon: Int,
)
