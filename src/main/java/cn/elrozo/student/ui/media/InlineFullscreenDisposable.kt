/*
 * On disposal it shows the system bars again. Only when an activity exists and landscape was
 * requested does it also restore the orientation saved in previousOrientation.
 */
package cn.elrozo.student.ui.media

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class InlineFullscreenDisposable(
    private val controller: WindowInsetsControllerCompat?,
    private val activity: Activity?,
    private val useLandscape: Boolean,
    private val previousOrientation: Int,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
        if (activity != null && useLandscape) {
            activity.requestedOrientation = previousOrientation
        }
    }
}
