package cn.elrozo.student.ui.practical

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import cn.elrozo.student.data.practical.PracticalLesson
import cn.elrozo.student.ui.media.verifiedMediaUrl
import cn.elrozo.student.ui.theme.brandBlue

@Composable
private fun LessonItem(
    lesson: PracticalLesson,
    mediaBaseUrl: String,
    currentLessonId: String,
    onSelect: (PracticalLesson) -> Unit,
) {
    // Only lessons with typeId 1 or 5 respond to taps. All others still show but ignore clicks.
    val enabled = lesson.typeId == 1 || lesson.typeId == 5
    Column(
        modifier = Modifier
            .width(150.dp)
            .clickable(enabled = enabled) { onSelect(lesson) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The image fills the 150dp width at a fixed 82dp height and is cropped to fit. The light
        // gray background shows until an image is drawn, or if none loads.
        AsyncImage(
            model = verifiedMediaUrl(lesson.imageUrl, listOf(mediaBaseUrl)),
            contentDescription = lesson.title,
            modifier = Modifier
                .fillMaxWidth()
                .height(82.dp)
                .background(Color.LightGray),
            contentScale = ContentScale.Crop,
        )
        // Only the current lesson's title is brandBlue. Others use Unspecified, which falls back
        // to the surrounding content color. Long titles stop at two lines.
        Text(
            text = lesson.title,
            modifier = Modifier.padding(top = 6.dp),
            color = if (lesson.id == currentLessonId) brandBlue else Color.Unspecified,
            maxLines = 2,
        )
    }
}
