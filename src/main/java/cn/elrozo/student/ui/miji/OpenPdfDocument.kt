package cn.elrozo.student.ui.miji

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

private fun openPdfDocument(localFile: File): ManagedPdfDocument {
    val descriptor = ParcelFileDescriptor.open(localFile, ParcelFileDescriptor.MODE_READ_ONLY)
    val renderer = try {
        PdfRenderer(descriptor)
    } catch (throwable: Throwable) {
        // Cleanup failures are swallowed so the original error is rethrown, and a rejected cached
        // file is not reused.
        descriptor.runCatching { close() }
        localFile.runCatching { delete() }
        throw throwable
    }
    // On success the returned document owns the descriptor and renderer.
    return if (renderer.pageCount > 0) {
        ManagedPdfDocument(localFile, descriptor, renderer)
    } else {
        // An empty document is discarded together with its cached file
        renderer.runCatching { close() }
        descriptor.runCatching { close() }
        localFile.runCatching { delete() }
        error("PDF 文件内容为空")
    }
}
