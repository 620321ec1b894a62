/*
 * Undoes the virtual driving screen's setup when its Compose DisposableEffect leaves composition.
 */
package cn.elrozo.student.ui.light

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class VirtualDrivingScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val drivingViewModel: VirtualDrivingViewModel,
    private val audioPlayer: LightAudioPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Detaching first leaves the view model no reference to the player released on the next
        // line.
        drivingViewModel.attachAudioPlayer(null)
        audioPlayer.release()
    }
}
