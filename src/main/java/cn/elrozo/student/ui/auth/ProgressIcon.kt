package cn.elrozo.student.ui.auth

/**
 * The icons of the study-progress options.
 */
enum class ProgressIcon {
    Location,
    Car,
}
