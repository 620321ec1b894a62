/*
 * Defines the app's brand colours, a light Material 3 colour scheme built from them, and a
 * composable wrapper that applies that scheme while enlarging text. StudentTheme reads the
 * surrounding density, derives a raised font scale, and provides a replacement Density, so every
 * sp size inside its content follows the adjusted scale.
 */
package cn.elrozo.student.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

val BrandOrange = Color(0xFFFF7C00)
val BrandBlue = Color(0xFF3388FF)
val PageBackground = Color(0xFFF5F7FB)
val TextPrimary = Color(0xFF222222)
val TextSecondary = Color(0xFF777777)

// Most screens import the colours under these names; the JVM names keep them apart from the
// capitalised ones.
@get:JvmName("brandOrange") val brandOrange = BrandOrange
@get:JvmName("brandBlue") val brandBlue = BrandBlue
@get:JvmName("pageBackground") val pageBackground = PageBackground
@get:JvmName("textSecondary") val textSecondary = TextSecondary

const val APP_MIN_FONT_SCALE = 1.2f
const val APP_MAX_FONT_SCALE = 1.45f

/**
 * Most surface container tiers are plain white, so cards and sheets do not pick up the default
 * tinted surfaces.
 */
private val StudentColors = lightColorScheme(
    primary = BrandOrange,
    onPrimary = Color.White,
    secondary = BrandBlue,
    background = PageBackground,
    onBackground = TextPrimary,
    surface = Color.White,
    onSurface = TextPrimary,
    surfaceVariant = Color(0xFFF5F7FB),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color.White,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color(0xFFF2F4F8)
)

@Composable
fun StudentTheme(content: @Composable () -> Unit) {
    val baseDensity = LocalDensity.current
    // Scale the system font size up, keeping it between the app's minimum and maximum
    val fontScale = (baseDensity.fontScale.coerceAtLeast(1f) * APP_MIN_FONT_SCALE)
        .coerceIn(APP_MIN_FONT_SCALE, APP_MAX_FONT_SCALE)
    // Only the font scale changes; pixel density passes through, so dp sizes stay as before.
    CompositionLocalProvider(
        LocalDensity provides Density(density = baseDensity.density, fontScale = fontScale)
    ) {
        // A system scale of 0.85 is first raised to 1, giving 1.2; a scale of 1.3 gives 1.56,
        // which is capped at 1.45.
        MaterialTheme(colorScheme = StudentColors, content = content)
    }
}
