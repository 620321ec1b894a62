package cn.elrozo.student.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.student.R

private val SchoolInk = Color(0xFF09264B)

@Composable
private fun LocationPinDot(color: Color) {
    // The ring and its white centre share one centre at 42% of the height, so the dot sits above
    // the middle. At 12dp the outer radius is about 4.1dp and the inner about 1.6dp.
    Canvas(modifier = Modifier.size(12.dp)) {
        drawCircle(
            color = color,
            radius = size.minDimension * 0.34f,
            center = Offset(size.width / 2f, size.height * 0.42f)
        )
        // This is drawn second so it covers the middle of the coloured circle.
        drawCircle(
            color = Color.White,
            radius = size.minDimension * 0.13f,
            center = Offset(size.width / 2f, size.height * 0.42f)
        )
    }
}

@Composable
private fun FindSchoolHeroBanner(onClick: () -> Unit) {
    // Padding comes before the clip, so it acts as an outer margin. The clip comes before
    // clickable, so the ripple follows the rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .heightIn(min = 118.dp)
            .clip(RoundedCornerShape(11.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize keeps the image out of the box's sizing. The box takes its height from
        // the text column, but never less than 118dp.
        Image(
            painter = painterResource(R.drawable.school_find_banner_bg),
            contentDescription = "帮我找驾校",
            modifier = Modifier.matchParentSize(),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop
        )
        // The text is held to the left 68% of the width. A long subtitle is cut off with an
        // ellipsis at that width.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.68f)
                .padding(start = 16.dp, top = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "帮我找驾校",
                    color = Color.White,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "只需几步 · 附近好驾校轻松选",
                    color = Color(0xFFEAF2FF),
                    fontSize = 11.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White)
                    .padding(horizontal = 13.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "立即匹配 ›",
                    color = SchoolInk,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
