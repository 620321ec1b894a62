/*
 * Renders pages of one opened PDF into bitmaps and keeps them per page index in a byte-sized LRU
 * cache. The instance owns the renderer and descriptor. Rendering runs on the IO dispatcher under
 * a mutex, and closeSafely takes the same mutex, so closing waits for a render in progress and
 * later calls return null.
 */
package cn.elrozo.student.ui.miji

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ManagedPdfDocument(
    val file: File,
    private val pfd: ParcelFileDescriptor,
    private val renderer: PdfRenderer
) {
    val pageCount: Int = renderer.pageCount
    private val mutex = Mutex()
    @Volatile private var closed = false
    private val bitmapCache = ManagedPdfDocumentBitmapCache()

    suspend fun renderPage(pageIndex: Int, targetWidthPx: Int): Pair<Bitmap, Float>? {
        // Returns null after close or for an out-of-range index, so callers must handle a missing
        // page.
        if (closed || pageIndex !in 0 until pageCount) return null
        // Fast path without the lock: a cached bitmap that has not been recycled is returned with
        // its own width/height ratio, not the page's.
        val cachedBitmap = bitmapCache.get(pageIndex)?.takeIf { !it.isRecycled }
        if (cachedBitmap != null) {
            return cachedBitmap to (cachedBitmap.width.toFloat() / cachedBitmap.height.coerceAtLeast(1))
        }
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                // Checked again under the lock because a close, or another caller's render of this
                // page, may have finished while this call waited.
                if (closed || pageIndex !in 0 until pageCount) return@withLock null
                bitmapCache.get(pageIndex)?.takeIf { !it.isRecycled }?.let { bitmap ->
                    return@withLock bitmap to (bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1))
                }
                renderer.openPage(pageIndex).use { page ->
                    val ratio = page.width.coerceAtLeast(1).toFloat() / page.height.coerceAtLeast(1)
                    // Example: a 2000px request on a page with ratio 0.75 gives width 1800 and
                    // height 2400; the height clamp means the bitmap may not match the returned
                    // ratio.
                    val width = targetWidthPx.coerceIn(720, 1800)
                    val height = (width / ratio).toInt().coerceIn(400, 3200)
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    // Painted white first so areas the page does not draw stay white rather than
                    // transparent.
                    canvas.drawColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmapCache.put(pageIndex, bitmap)
                    bitmap to ratio
                }
            }
        }
    }

    suspend fun closeSafely() {
        mutex.withLock {
            // Repeat calls do nothing, and failures while closing are ignored.
            if (!closed) {
                closed = true
                bitmapCache.evictAll()
                runCatching { renderer.close() }
                runCatching { pfd.close() }
            }
        }
    }
}
