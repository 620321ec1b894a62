/*
 * Draws a screen that asks the user to pick a study-progress state, with a location-aware title
 * bar above two tappable cards. The location access object supplies a point, and the point is
 * turned into an address string asynchronously. That address string picks the title text. Each
 * card reports its choice through onSelect as a boolean: false for the first card and true for the
 * second. The card icons are vector shapes drawn on a canvas rather than images.
 */
package cn.elrozo.student.ui.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elrozo.student.data.school.SchoolLocationProvider
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.school.rememberSchoolLocationAccess

@Composable
fun StudyProgressScreen(
    locationProvider: SchoolLocationProvider,
    onBack: () -> Unit,
    onSelect: (hasEnrolled: Boolean) -> Unit,
) {
    val locationAccess = rememberSchoolLocationAccess(locationProvider)
    // produceState is keyed on locationAccess.point, so the lookup restarts whenever the point
    // changes. address stays null until the lookup finishes, and it becomes null again when the
    // point is null.
    val address by produceState<String?>(initialValue = null, locationAccess.point) {
        value = locationAccess.point?.let { locationProvider.address(it) }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        UniNavigationBar(
            title = when {
                // The branches are checked in order, so loading text wins even when an earlier
                // address is still held. Blank or null addresses fall through to the request
                // prompt.
                locationAccess.isLoading -> "\u2316 定位中…"
                // The !! is needed because a delegated property cannot be smart-cast. The check
                // above already rules out null. takeLast(8) keeps only the tail: a 20-character
                // address shows characters 13 to 20, and anything shorter is shown whole.
                !address.isNullOrBlank() -> "\u2316 ${address!!.takeLast(8)} ›"
                else -> "\u2316 获取定位 ›"
            },
            onBack = onBack,
            onTitleClick = locationAccess.request,
        )
        // weight(1f) lets this column take all the height left below the navigation bar.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 25.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(38.dp))
            Text("请选择学习进度", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(38.dp))
            ProgressCard("未报名", "品质驾校", ProgressIcon.Location) { onSelect(false) }
            Spacer(modifier = Modifier.height(24.dp))
            ProgressCard("已报名", "开始学习", ProgressIcon.Car) { onSelect(true) }
        }
    }
}

/**
 * Lays out one full-width, 88dp-high card that is clickable over its whole area. The row holds the
 * icon, the bold title, the parenthesised subtitle and a chevron, all vertically centred.
 */
@Composable
private fun ProgressCard(
    title: String,
    subtitle: String,
    icon: ProgressIcon,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().height(88.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProgressCardIcon(icon)
            Spacer(modifier = Modifier.size(12.dp))
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // weight(1f) gives the subtitle all leftover row width, which pushes the chevron to
            // the far right edge. Because no free space remains, SpaceBetween adds no gaps.
            Text(
                "（$subtitle）",
                color = Color(0xFFA5A5A5),
                fontSize = 18.sp,
                modifier = Modifier.weight(1f),
            )
            Text("›", color = Color(0xFF666666), fontSize = 34.sp)
        }
    }
}

@Composable
private fun ProgressCardIcon(icon: ProgressIcon) {
    // Every coordinate is a fraction of the 30dp canvas, so the shapes scale with its size. Any
    // icon other than Location falls to the else branch.
    Canvas(modifier = Modifier.size(30.dp)) {
        val color = Color(0xFF567EFF)
        if (icon == ProgressIcon.Location) {
            // The outline starts at the bottom tip (0.5, 0.94) and curves up to the top point
            // (0.5, 0.12). It then returns by a second curve mirrored about x = 0.5, giving a
            // symmetric filled shape.
            val path = Path().apply {
                moveTo(size.width * 0.5f, size.height * 0.94f)
                cubicTo(
                    size.width * 0.16f,
                    size.height * 0.61f,
                    size.width * 0.16f,
                    size.height * 0.20f,
                    size.width * 0.5f,
                    size.height * 0.12f,
                )
                cubicTo(
                    size.width * 0.84f,
                    size.height * 0.20f,
                    size.width * 0.84f,
                    size.height * 0.61f,
                    size.width * 0.5f,
                    size.height * 0.94f,
                )
                close()
            }
            drawPath(path, color)
            // The circle is drawn after the path so the white fill sits on top and reads as a
            // hole. On a 30dp square its radius is 0.13 × 30 = 3.9dp.
            drawCircle(
                color = Color.White,
                radius = size.minDimension * 0.13f,
                center = Offset(size.width * 0.5f, size.height * 0.42f),
            )
        } else {
            // The stroke width also serves as the body's corner radius, so both use 3dp.
            val stroke = 3.dp.toPx()
            // The filled body spans x 0.13 to 0.87 and y 0.43 to 0.81 of the canvas.
            drawRoundRect(
                color = color,
                topLeft = Offset(size.width * 0.13f, size.height * 0.43f),
                size = Size(size.width * 0.74f, size.height * 0.38f),
                cornerRadius = CornerRadius(stroke, stroke),
            )
            // This line and the two that follow form an open trapezoid on top of the body. The
            // sides rise from the body's top edge at y 0.43 to y 0.25, where a top bar joins x
            // 0.34 to x 0.66.
            drawLine(
                color,
                Offset(size.width * 0.25f, size.height * 0.43f),
                Offset(size.width * 0.34f, size.height * 0.25f),
                stroke,
                StrokeCap.Round,
            )
            drawLine(
                color,
                Offset(size.width * 0.75f, size.height * 0.43f),
                Offset(size.width * 0.66f, size.height * 0.25f),
                stroke,
                StrokeCap.Round,
            )
            drawLine(
                color,
                Offset(size.width * 0.34f, size.height * 0.25f),
                Offset(size.width * 0.66f, size.height * 0.25f),
                stroke,
                StrokeCap.Round,
            )
            // The two white dots are placed symmetrically at x 0.29 and 0.71 on the body. Each has
            // a radius of 0.055 × 30 = 1.65dp on a 30dp square.
            drawCircle(
                Color.White,
                size.minDimension * 0.055f,
                Offset(size.width * 0.29f, size.height * 0.61f),
            )
            drawCircle(
                Color.White,
                size.minDimension * 0.055f,
                Offset(size.width * 0.71f, size.height * 0.61f),
            )
        }
    }
}
