/*
 * Immutable value that pairs a VipFeatureIcon with its text label.
 */
package cn.elrozo.student.ui.main

data class ProfileVipFeature(
    val icon: VipFeatureIcon,
    val label: String,
)
