/*
 * Copies ExoPlayer events into Compose state holders that the full-screen player UI reads.
 * Playback-state changes drive the buffering, prepared, error and completion flags. The first
 * rendered frame clears buffering. Play and pause changes set isPlaying and clear completion on
 * resume. Errors stop playback and raise the error flag. Duration and position are held as Int
 * milliseconds.
 */
package cn.elrozo.student.ui.media

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class FullScreenVideoPlayerListener(
    private val exoPlayer: ExoPlayer,
    private val isBuffering: MutableState<Boolean>,
    private val isPrepared: MutableState<Boolean>,
    private val playbackError: MutableState<Boolean>,
    private val durationMs: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
    private val isCompleted: MutableState<Boolean>,
    private val currentPositionMs: MutableIntState,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                isBuffering.value = true
            }
            Player.STATE_READY -> {
                isPrepared.value = true
                isBuffering.value = false
                playbackError.value = false
                val duration = exoPlayer.duration
                // ExoPlayer reports an unknown duration as a negative value. Only positive
                // durations are stored, so an unknown or zero length keeps the previous value.
                if (duration > 0L) durationMs.intValue = duration.toInt()
            }
            Player.STATE_ENDED -> {
                isBuffering.value = false
                isPlaying.value = false
                isCompleted.value = true
                val duration = exoPlayer.duration
                if (duration > 0L) {
                    val durationInt = duration.toInt()
                    durationMs.intValue = durationInt
                    // At the end the position is pinned to the full duration, for example 90000 ms
                    // for a 90 s clip, so progress reads as complete.
                    currentPositionMs.intValue = durationInt
                }
            }
        }
    }

    override fun onRenderedFirstFrame() {
        isBuffering.value = false
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        // Playing again, as in a replay after the end, clears the completed flag; pausing leaves
        // it unchanged.
        if (playing) isCompleted.value = false
    }

    override fun onPlayerError(error: PlaybackException) {
        isPlaying.value = false
        isBuffering.value = false
        playbackError.value = true
    }
}
