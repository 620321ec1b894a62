package cn.elrozo.student.ui.miji

import android.graphics.Bitmap
import android.util.LruCache

// Cache capacity in KB; entries are sized by their bitmap byte count.
private const val PdfPageBitmapCacheMaxKBytes = 32_768

internal class ManagedPdfDocumentBitmapCache :
    LruCache<Int, Bitmap>(PdfPageBitmapCacheMaxKBytes) {
    /**
     * A 1000×1414 ARGB_8888 page counts 5523 KB. The minimum of 1 keeps tiny bitmaps from counting
     * as zero.
     */
    override fun sizeOf(key: Int, value: Bitmap): Int =
        (value.byteCount / 1024).coerceAtLeast(1)
}
