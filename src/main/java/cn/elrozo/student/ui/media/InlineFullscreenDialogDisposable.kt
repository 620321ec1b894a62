/*
 * On disposal it shows the system bars again through the dialog's insets controller; with a null
 * controller it does nothing.
 */
package cn.elrozo.student.ui.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class InlineFullscreenDialogDisposable(
    private val dialogController: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        dialogController?.show(WindowInsetsCompat.Type.systemBars())
    }
}
