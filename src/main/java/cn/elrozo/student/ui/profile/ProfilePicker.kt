/*
 * Names which of two pickers, City or School, is in use.
 */
package cn.elrozo.student.ui.profile

internal enum class ProfilePicker {
    City,
    School
}
