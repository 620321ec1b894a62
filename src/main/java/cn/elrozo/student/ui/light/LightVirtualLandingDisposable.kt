/*
 * Serves as a Compose DisposableEffect result that holds a lifecycle owner and one observer.
 */
package cn.elrozo.student.ui.light

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LightVirtualLandingDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Disposal unregisters the observer, so it stops receiving this lifecycle's events.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
