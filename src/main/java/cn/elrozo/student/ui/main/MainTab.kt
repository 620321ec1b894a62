/*
 * Defines the three bottom tabs, each pairing a display label with a normal drawable icon and a
 * selected one.
 */
package cn.elrozo.student.ui.main

import androidx.annotation.DrawableRes
import cn.elrozo.student.R

/**
 * Declaration order fixes each entry's ordinal and the order of entries.
 */
enum class MainTab(
  val label: String,
  @DrawableRes val icon: Int,
  @DrawableRes val selectedIcon: Int,
) {
  School(
    "驾校",
    R.drawable.tab_school,
    R.drawable.tab_school_selected,
  ),
  Pass(
    "通关",
    R.drawable.tab_pass,
    R.drawable.tab_pass_selected,
  ),
  Profile(
    "个人中心",
    R.drawable.tab_profile,
    R.drawable.tab_profile_selected,
  ),
}
