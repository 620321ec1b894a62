package cn.elrozo.student.ui.light

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, requests portrait orientation; does nothing when activity is null.
 */
class OrientationRestoreResult(
    private val activity: Activity?,
    private val previous: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // 1 = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.requestedOrientation = 1
    }
}
