/*
 * Cleanup for the native player effect: it removes the lifecycle observer and the player listener,
 * then releases the player, which cannot be reused after that.
 */
package cn.elrozo.student.ui.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal class NativeVideoPlayerDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val exoPlayer: ExoPlayer,
    private val listener: NativeVideoPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
