/*
 * Ends a Compose disposable effect by closing its ManagedPdfDocument in the supplied scope on the
 * IO dispatcher, so dispose returns without waiting for the close.
 */
package cn.elrozo.student.ui.miji

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class PdfDocumentDisposer(
    private val current: ManagedPdfDocument?,
    private val scope: CoroutineScope
) : DisposableEffectResult {
    override fun dispose() {
        // A null document means there is nothing to close.
        if (current != null) {
            scope.launch(Dispatchers.IO) {
                current.closeSafely()
            }
        }
    }
}
