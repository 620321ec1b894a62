/*
 * Holds an immutable profile snapshot; gender is a numeric code that genderName turns into a
 * display label.
 */
package cn.elrozo.student.ui.profile

internal data class UserProfile(
    val nickname: String,
    val avatar: String,
    val gender: Int,
    val cityId: String,
    val cityName: String,
    val schoolId: String,
    val schoolName: String,
) {
    val genderName: String
        get() = when (gender) {
            1 -> "男"
            2 -> "女"
            else -> "未选择"
        }
}
