package cn.elrozo.student.ui.light

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
private fun HeadlightSunIcon(modifier: Modifier = Modifier) = Canvas(modifier) {
    // Stroke width stays 1.5dp at any canvas size, while every coordinate below scales with the
    // canvas.
    val lineWidth = 1.5.dp.toPx()
    val stroke = Stroke(width = lineWidth, cap = StrokeCap.Round)
    val cx = size.width / 2f
    val headlightCenterY = size.height * 0.46f
    // Taking the smaller side keeps the circle inside a non-square canvas. On a 100×100 canvas it
    // spans x 28–72 and y 24–68.
    val headlightRadius = minOf(size.width, size.height) * 0.22f

    drawCircle(
        color = Color.White,
        radius = headlightRadius,
        center = Offset(cx, headlightCenterY),
        style = stroke
    )
    // Two bars sit under the circle. The lower one is shorter: 18% of the width against 28%.
    drawLine(
        Color.White,
        Offset(size.width * 0.36f, size.height * 0.80f),
        Offset(size.width * 0.64f, size.height * 0.80f),
        strokeWidth = lineWidth,
        cap = StrokeCap.Round
    )
    drawLine(
        Color.White,
        Offset(size.width * 0.41f, size.height * 0.92f),
        Offset(size.width * 0.59f, size.height * 0.92f),
        strokeWidth = lineWidth,
        cap = StrokeCap.Round
    )

    // Rays: top, left, right and the two upper diagonals
    drawLine(
        Color.White,
        Offset(cx, size.height * 0.06f),
        Offset(cx, size.height * 0.16f),
        strokeWidth = lineWidth,
        cap = StrokeCap.Round
    )
    // Side rays end at 19% and start at 81%, leaving a 9% gap on each side of the circle on a
    // square canvas.
    drawLine(
        Color.White,
        Offset(size.width * 0.08f, headlightCenterY),
        Offset(size.width * 0.19f, headlightCenterY),
        strokeWidth = lineWidth,
        cap = StrokeCap.Round
    )
    drawLine(
        Color.White,
        Offset(size.width * 0.81f, headlightCenterY),
        Offset(size.width * 0.92f, headlightCenterY),
        strokeWidth = lineWidth,
        cap = StrokeCap.Round
    )
    drawLine(
        Color.White,
        Offset(size.width * 0.19f, size.height * 0.18f),
        Offset(size.width * 0.27f, size.height * 0.26f),
        strokeWidth = lineWidth,
        cap = StrokeCap.Round
    )
    drawLine(
        Color.White,
        Offset(size.width * 0.81f, size.height * 0.18f),
        Offset(size.width * 0.73f, size.height * 0.26f),
        strokeWidth = lineWidth,
        cap = StrokeCap.Round
    )
}

@Composable
private fun ExamChecklistIcon(modifier: Modifier = Modifier) = Canvas(modifier) {
    val lineWidth = 1.5.dp.toPx()
    val stroke = Stroke(width = lineWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val left = size.width * 0.18f
    val top = size.height * 0.10f
    // Subtracting the margin on both sides centres the board. A 100×100 canvas gives a 64×80 board
    // at (18, 10).
    val boardWidth = size.width - left * 2f
    val boardHeight = size.height - top * 2f

    drawRoundRect(
        color = Color.White,
        topLeft = Offset(left, top),
        size = Size(boardWidth, boardHeight),
        cornerRadius = CornerRadius(2.5.dp.toPx(), 2.5.dp.toPx()),
        style = stroke
    )
    drawLine(Color.White, Offset(size.width * 0.34f, size.height * 0.34f), Offset(size.width * 0.66f, size.height * 0.34f), strokeWidth = lineWidth, cap = StrokeCap.Round)
    drawLine(Color.White, Offset(size.width * 0.34f, size.height * 0.50f), Offset(size.width * 0.66f, size.height * 0.50f), strokeWidth = lineWidth, cap = StrokeCap.Round)

    // The tick bends at its lowest point, and the round join keeps that bend from drawing a sharp
    // miter spike.
    val check = Path().apply {
        moveTo(size.width * 0.34f, size.height * 0.68f)
        lineTo(size.width * 0.46f, size.height * 0.78f)
        lineTo(size.width * 0.68f, size.height * 0.60f)
    }
    drawPath(
        path = check,
        color = Color.White,
        style = Stroke(width = lineWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}
