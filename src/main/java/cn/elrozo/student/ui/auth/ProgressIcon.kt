package cn.elrozo.student.ui.auth

/**
 * File-private, so only code in this file can use these values.
 */
private enum class ProgressIcon {
    Location,
    Car,
}
