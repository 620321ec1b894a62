package cn.elrozo.student.ui.miji

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun closeDocument(document: ManagedPdfDocument) {
    // Unlike the disposer's launch, this suspends the caller until closing finishes.
    withContext(Dispatchers.IO) {
        document.closeSafely()
    }
}
