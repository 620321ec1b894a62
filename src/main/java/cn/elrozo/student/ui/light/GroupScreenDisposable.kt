/*
 * Cleanup for a Compose DisposableEffect that undoes the screen's lifecycle and audio wiring when
 * the effect leaves composition.
 */
package cn.elrozo.student.ui.light

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class GroupScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val groupViewModel: LightGroupViewModel,
    private val audioPlayer: LightAudioPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The player is detached before release, so the view model never holds a released player.
        groupViewModel.attachAudioPlayer(null)
        audioPlayer.release()
    }
}
