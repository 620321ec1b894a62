package cn.elrozo.student.ui.practical

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.elrozo.student.data.practical.PracticalRoad
import cn.elrozo.student.ui.theme.brandBlue

@Composable
private fun RoadItem(
    road: PracticalRoad,
    previewRoad: MutableState<PracticalRoad?>,
) {
    // The order of modifiers matters here. The outer 16dp/6dp padding is a margin outside the blue
    // area and the tap target. The inner 12dp padding is inside both.
    Text(
        text = road.title,
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .fillMaxWidth()
            .background(brandBlue)
            .clickable { previewRoad.value = road }
            .padding(12.dp),
        color = Color.White,
    )
}
