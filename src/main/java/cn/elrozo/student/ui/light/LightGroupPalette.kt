/*
 * Defines two colour sets for the group UI and picks one from a LightGroupTheme. Each set is a
 * LightGroupPalette with seventeen roles. Base colours are private top-level values that both sets
 * reuse, and one-off shades are written inline. Callers get a palette through of and then read
 * colours by role.
 */
package cn.elrozo.student.ui.light

import androidx.compose.ui.graphics.Color
import cn.elrozo.student.data.light.LightGroupTheme

/**
 * The colours are ARGB with full alpha (the leading FF). One value can fill several roles:
 * GroupSurfaceLight fills boxBg, boxBorder and cardBg.
 */
private val GroupCanvasLight = Color(0xFFF5F9FD)
private val GroupCanvasDark = Color(0xFF101D32)
private val GroupSurfaceLight = Color(0xFFFFFFFF)
private val GroupSurfaceDark = Color(0xFF1B293B)
private val GroupTextLight = Color(0xFF1F2937)
private val GroupTextDark = Color(0xFFFFFFFF)
private val GroupOperationTextDark = Color(0xFFFFFFFF)
private val GroupAccentLight = Color(0xFF16202F)
private val GroupAccentDark = Color(0xFFC9D3E0)

/**
 * As a data class, two palettes with the same colours are equal, and copy can build a variant by
 * overriding single roles.
 */
data class LightGroupPalette(
    val pageBg: Color,
    val boxBg: Color,
    val boxBorder: Color,
    val title: Color,
    val cardBg: Color,
    val cardBorder: Color,
    val label: Color,
    val subLabel: Color,
    val badgeBg: Color,
    val badgeText: Color,
    val badgeActive: Color,
    val selBg: Color,
    val selBorder: Color,
    val selText: Color,
    val altBg: Color,
    val altBorder: Color,
    val altText: Color,
) {
    companion object {
        /**
         * boxBorder is the same as boxBg here, so box edges do not show against the box fill.
         */
        val Light = LightGroupPalette(
            pageBg = GroupCanvasLight,
            boxBg = GroupSurfaceLight,
            boxBorder = GroupSurfaceLight,
            title = GroupAccentLight,
            cardBg = GroupSurfaceLight,
            cardBorder = Color(0xFFEDF0F4),
            label = GroupTextLight,
            subLabel = Color(0xFF8A93A3),
            badgeBg = Color(0xFFB6BECA),
            badgeText = Color(0xFFFFFFFF),
            badgeActive = Color(0xFF0089EF),
            selBg = Color(0xFFD0EBFE),
            selBorder = Color(0xFF007EF6),
            selText = Color(0xFF0E7AD6),
            altBg = Color(0xFFF6E1A9),
            altBorder = Color(0xFFE5B94C),
            altText = Color(0xFFA8741A),
        )

        val Dark = LightGroupPalette(
            pageBg = GroupCanvasDark,
            boxBg = GroupSurfaceDark,
            boxBorder = GroupSurfaceDark,
            title = GroupTextDark,
            cardBg = Color(0xFF0B182A),
            cardBorder = Color(0xFF22314D),
            label = GroupAccentDark,
            subLabel = Color(0xFF93A1B5),
            badgeBg = Color(0xFF4E5B6D),
            badgeText = GroupOperationTextDark,
            badgeActive = Color(0xFF1392F2),
            selBg = Color(0xFF123A63),
            selBorder = Color(0xFF1392F2),
            selText = Color(0xFFA8D8FF),
            altBg = Color(0xFF4A3C14),
            altBorder = Color(0xFFE5B94C),
            altText = Color(0xFFFFD977),
        )

        /**
         * Only Dark maps to the dark palette, and every other theme value falls back to Light.
         */
        fun of(theme: LightGroupTheme): LightGroupPalette =
            if (theme == LightGroupTheme.Dark) Dark else Light
    }
}
