/*
 * Groups the title, hero texts, button label and drawable resource id shown together.
 */
package cn.elrozo.student.ui.school

import androidx.annotation.DrawableRes

data class LeadMetadata(
    val title: String,
    val heroTitle: String,
    val heroSubtitle: String,
    val buttonLabel: String,
    @param:DrawableRes val icon: Int,
)
