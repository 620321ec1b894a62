package cn.elrozo.student.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SchoolInk = Color(0xFF09264B)
private val SchoolSubInk = Color(0xFF596B81)
private val SchoolActiveBlue = Color(0xFF245BD4)

// Top city bar of the school screen: the city title, then the location status, a location label or a hint line.
@Composable
private fun SchoolTopCityBar(
    title: String,
    located: Boolean,
    hint: String?,
    locationLabel: String?,
    onCityClick: () -> Unit,
    onLocationClick: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(Color.White)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onCityClick)
                .padding(start = 0.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title, color = SchoolInk, fontSize = 20.5.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(5.dp))
            // 向下 V 箭头
            Canvas(Modifier.size(14.dp)) {
                // The two strokes form a V whose tip is at (0.5, 0.68) of the box. On 14dp that is
                // arms from x 2.52dp to 11.48dp at y 4.76dp, meeting at y 9.52dp. Round caps hide
                // the joint at the tip.
                val w = 1.8.dp.toPx()
                drawLine(
                    SchoolInk, Offset(size.width * 0.18f, size.height * 0.34f),
                    Offset(size.width * 0.5f, size.height * 0.68f), strokeWidth = w, cap = StrokeCap.Round
                )
                drawLine(
                    SchoolInk, Offset(size.width * 0.5f, size.height * 0.68f),
                    Offset(size.width * 0.82f, size.height * 0.34f), strokeWidth = w, cap = StrokeCap.Round
                )
            }
        }
        // This weight pushes the status to the far end of the bar.
        Spacer(Modifier.weight(1f))
        // Only one status shows, in this order: located wins over locationLabel, which wins over a
        // non-blank hint. If none apply, the right side stays empty. Only the label pill responds
        // to taps.
        if (located) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LocationPinDot(SchoolActiveBlue)
                Text("已定位", color = SchoolSubInk, fontSize = 13.5.sp)
            }
        } else if (locationLabel != null) {
            Row(
                Modifier
                    .clip(CircleShape)
                    .background(Color(0xFFF2F6FC))
                    .clickable(onClick = onLocationClick)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LocationPinDot(SchoolActiveBlue)
                Text(locationLabel, color = SchoolActiveBlue, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
            }
        } else if (!hint.isNullOrBlank()) {
            // One ellipsized line keeps a long hint from growing past the 48dp bar.
            Text(
                hint, color = SchoolSubInk, fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
        }
    }
}
