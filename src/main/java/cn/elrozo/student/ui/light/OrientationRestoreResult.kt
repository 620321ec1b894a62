package cn.elrozo.student.ui.light

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, restores the previous orientation; does nothing when activity is null.
 */
class OrientationRestoreResult(
    private val activity: Activity?,
    private val previous: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // Restore the orientation that was requested before the effect started
        activity?.requestedOrientation = previous
    }
}
