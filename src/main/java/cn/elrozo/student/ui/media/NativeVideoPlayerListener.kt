/*
 * Copies player events into Compose state. An error sets the error flag and reaching READY clears
 * it. Play state is copied into isPlaying, and the video dimensions are recorded.
 */
package cn.elrozo.student.ui.media

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

internal class NativeVideoPlayerListener(
    private val playbackError: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val videoWidth: MutableIntState,
    private val videoHeight: MutableIntState,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        playbackError.value = true
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) playbackError.value = false
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Sizes with a zero side, such as the unknown 0x0 size, are skipped, so the last real
        // width and height stay.
        if (videoSize.width > 0 && videoSize.height > 0) {
            videoWidth.intValue = videoSize.width
            videoHeight.intValue = videoSize.height
        }
    }
}
