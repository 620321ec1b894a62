package cn.elrozo.student.ui.media

import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer

/**
 * Draws the video of [player] into a plain [SurfaceView]. When the view leaves the composition
 * it is detached from the player, so another surface (e.g. a fullscreen one) can take over.
 */
@Composable
internal fun VideoSurface(player: ExoPlayer, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { context -> SurfaceView(context) },
        modifier = modifier,
        update = { view -> player.setVideoSurfaceView(view) },
        onRelease = { view -> player.clearVideoSurfaceView(view) },
    )
}
