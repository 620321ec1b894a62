package cn.elrozo.student.ui.light

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val DeepNavy = Color(0xFF09264B)
private val SubGray = Color(0xFF6B7890)
private val LinkBlue = Color(0xFF2563EB)

@Composable
private fun BenefitItem(title: String, subtitle: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SolidCheckCircle(size = 20.dp, color = LinkBlue)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = DeepNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = SubGray, fontSize = 13.sp, modifier = Modifier.padding(top = 3.dp))
        }
    }
}

@Composable
private fun SolidCheckCircle(size: Dp, color: Color) {
    Canvas(Modifier.size(size)) {
        // With no radius or center given, the circle fills the canvas at half its smaller side.
        drawCircle(color = color)
        // White check mark drawn relative to the canvas size
        val path = Path()
        // `this.size` is the pixel draw area; plain `size` here would mean the Dp parameter.
        path.moveTo(this.size.width * 0.27f, this.size.height * 0.52f)
        path.lineTo(this.size.width * 0.44f, this.size.height * 0.68f)
        path.lineTo(this.size.width * 0.74f, this.size.height * 0.34f)
        drawPath(
            path = path,
            color = Color.White,
            style = Stroke(width = this.size.width * 0.11f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }
}

@Composable
private fun MapPinIcon(modifier: Modifier = Modifier, color: Color) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val path = Path()
        // The outline starts and ends at the tip and mirrors around 0.5w.
        path.moveTo(w * 0.5f, h * 0.95f)
        path.cubicTo(w * 0.15f, h * 0.65f, w * 0.08f, h * 0.45f, w * 0.08f, h * 0.36f)
        path.cubicTo(w * 0.08f, h * 0.14f, w * 0.27f, h * 0.04f, w * 0.5f, h * 0.04f)
        path.cubicTo(w * 0.73f, h * 0.04f, w * 0.92f, h * 0.14f, w * 0.92f, h * 0.36f)
        path.cubicTo(w * 0.92f, h * 0.45f, w * 0.85f, h * 0.65f, w * 0.5f, h * 0.95f)
        path.close()
        drawPath(path = path, color = color)
        // Drawn after the pin so the white dot sits on top, near the head's widest point at 0.36h.
        drawCircle(color = Color.White, radius = w * 0.17f, center = Offset(w * 0.5f, h * 0.37f))
    }
}
