/*
 * Holds a badge's label text together with its foreground and background colors.
 */
package cn.elrozo.student.ui.light

import androidx.compose.ui.graphics.Color

data class FieldStatusBadge(
    val text: String,
    val fg: Color,
    val bg: Color,
)
