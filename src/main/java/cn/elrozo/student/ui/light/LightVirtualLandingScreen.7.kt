package cn.elrozo.student.ui.light

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable private fun HeroFeatureItem(
    label: String,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        icon()
        Spacer(Modifier.width(6.dp))
        // One line only, so a long label cannot grow the row's height.
        Text(label, fontSize = 13.sp, color = Color.White, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

// ═══════════════════════════════════════════════════════
// Steering Wheel Icon (Canvas-drawn, 3-spoke)
// ═══════════════════════════════════════════════════════

@Composable
internal fun SteeringWheelIcon(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Stroke width is in dp, so lines keep the same thickness at any icon size.
        val stroke = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round)
        // minDimension keeps the ring inside a non-square canvas. With a 24dp icon the radius is
        // about 10.1dp, leaving about 1.9dp to the edge, which is more than the 0.75dp
        // half-stroke.
        val radius = size.minDimension * 0.42f
        val center = Offset(size.width / 2f, size.height / 2f)
        // Outer ring
        drawCircle(Color.White, radius, center, style = stroke)
        // Inner hub
        val hubRadius = radius * 0.24f
        drawCircle(Color.White, hubRadius, center, style = stroke)
        // Three spokes
        val spokeLen = radius * 0.92f
        // Outer spoke ends sit this far above center, so the side spokes slope up toward the rim.
        // They stop at 0.92 of the radius, just short of the ring.
        val spokeDY = radius * 0.15f
        // Left spoke
        drawLine(Color.White, Offset(center.x - spokeLen, center.y - spokeDY), Offset(center.x - hubRadius, center.y), strokeWidth = stroke.width, cap = StrokeCap.Round)
        // Right spoke
        drawLine(Color.White, Offset(center.x + spokeLen, center.y - spokeDY), Offset(center.x + hubRadius, center.y), strokeWidth = stroke.width, cap = StrokeCap.Round)
        // Bottom spoke
        drawLine(Color.White, Offset(center.x, center.y + hubRadius), Offset(center.x, center.y + radius), strokeWidth = stroke.width, cap = StrokeCap.Round)
    }
}
