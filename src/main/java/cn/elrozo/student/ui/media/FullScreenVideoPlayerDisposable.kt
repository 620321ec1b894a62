/*
 * Cleanup for the full-screen player effect: it stops lifecycle observing, detaches the player
 * listener, then releases the player.
 */
package cn.elrozo.student.ui.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal class FullScreenVideoPlayerDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val exoPlayer: ExoPlayer,
    private val listener: FullScreenVideoPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        exoPlayer.removeListener(listener)
        // Release comes last, so both detach calls still act on a live player.
        exoPlayer.release()
    }
}
