/*
 * Draws the play or pause glyph at a chosen size. Both video players use it for their centre
 * buttons, and the full-screen player also uses it for its bottom toggle.
 */
package cn.elrozo.student.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A white play triangle, or two pause bars while [playing]; both fit in a [size] square.
 */
@Composable
internal fun PlayPauseIcon(playing: Boolean, size: Dp = 24.dp) {
    // The pause glyph is built from two boxes, as the play glyph comes from the Material icon set.
    if (playing) {
        Row(
            modifier = Modifier.size(size),
            horizontalArrangement = Arrangement.spacedBy(size / 6, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // For the default 24dp, each bar is 4dp wide and 16dp tall with a 4dp gap, so the pair
            // spans 12dp and sits centred in the square.
            repeat(2) {
                Box(Modifier.width(size / 6).height(size * 2 / 3).background(Color.White))
            }
        }
    } else {
        // Only this branch carries a content description. The pause bars have none.
        Icon(Icons.Filled.PlayArrow, contentDescription = "播放", tint = Color.White, modifier = Modifier.size(size))
    }
}
