package cn.elrozo.student.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── 成绩星级 & 钻石驾校 ──────────────────────────────────────────
private val StarLit = Color(0xFFED9C2D)
private val StarUnlit = Color(0xFFDFE5ED)
private val DiamondBg = Color(0xFFFCF2DD)
private val DiamondFg = Color(0xFF80591F)
private val DiamondGem = Color(0xFFB27825)

/**
 * 钻石驾校角标：钻石图形 + 圆角浅底上的"钻石驾校"文字。
 * 文字 maxLines=1，并关闭 includeFontPadding。
 */
@Composable
private fun DiamondSchoolBadge() {
    Row(
        modifier = Modifier
            .background(DiamondBg, RoundedCornerShape(5.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Canvas(modifier = Modifier.size(11.dp)) {
            val p = Path().apply {
                // The gem has a flat top at 14% height, is widest at 42%, and comes to a point at
                // 92%.
                moveTo(size.width * 0.22f, size.height * 0.14f)
                lineTo(size.width * 0.78f, size.height * 0.14f)
                lineTo(size.width * 0.98f, size.height * 0.42f)
                lineTo(size.width * 0.50f, size.height * 0.92f)
                lineTo(size.width * 0.02f, size.height * 0.42f)
                close()
            }
            drawPath(p, color = DiamondGem)
        }
        Text(
            text = "钻石驾校", color = DiamondFg, fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1, lineHeight = 12.sp,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}

/** 成绩星级：rating 限定在 0..5，点亮前 rating 颗 5 角星，其余为灰色。
 *  enabled 与 selected 目前不参与绘制。 */
@Composable
fun SchoolRatingStars(
    rating: Int,
    enabled: Boolean = false,
    selected: Boolean = false,
    starSize: Dp = 12.dp,
) {
    // Out-of-range ratings are clamped: 7 lights all five stars, and -1 lights none.
    val r = rating.coerceIn(0, 5)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        for (i in 0 until 5) {
            // Stars with index below r are lit, so a rating of 3 lights indices 0, 1 and 2.
            val isOn = i < r
            val tint = if (isOn) StarLit else StarUnlit
            // 5 角星：外圈与内圈顶点交替，共 10 个点，从正上方开始
            Canvas(modifier = Modifier.size(starSize)) {
                val w = size.width; val h = size.height
                val path = Path().apply {
                    val cx = w / 2f; val cy = h / 2f
                    // The factor 0.48 keeps the tips slightly inside the canvas so they are not
                    // clipped; at 12.dp this gives a radius of 5.76dp.
                    val outerR = minOf(w, h) * 0.48f
                    // The inner radius sets how deep the notches between the points are.
                    val innerR = outerR * 0.42f
                    for (k in 0 until 10) {
                        val rr = if (k % 2 == 0) outerR else innerR
                        // -90° points straight up because screen y grows downward. Each step adds
                        // 36°, so the 10 points cover the full circle, and outer tips fall on even
                        // k; for example, k=2 gives -18°.
                        val ang = Math.toRadians(-90.0 + k * 36.0)
                        val x = cx + (rr * kotlin.math.cos(ang)).toFloat()
                        val y = cy + (rr * kotlin.math.sin(ang)).toFloat()
                        if (k == 0) moveTo(x, y) else lineTo(x, y)
                    }
                    close()
                }
                drawPath(path, color = tint)
            }
        }
    }
}
