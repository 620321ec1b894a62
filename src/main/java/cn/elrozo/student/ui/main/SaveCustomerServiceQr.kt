package cn.elrozo.student.ui.main

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveCustomerServiceQr(context: Context) {
    // The gallery write runs on IO. The returned Result is handled back on the caller's
    // dispatcher, where the toasts are shown.
    withContext(Dispatchers.IO) {
        saveCustomerServiceQrToGallery(context)
    }.onSuccess {
        Toast.makeText(
            context,
            "客服二维码已保存到相册，请打开微信扫一扫",
            Toast.LENGTH_LONG,
        ).show()
    }.onFailure { error ->
        Toast.makeText(
            context,
            error.message.orEmpty().ifBlank { "保存失败，请直接截图扫码" },
            Toast.LENGTH_SHORT,
        ).show()
    }
}

// The customer-service QR image ships as an app asset; without it the save fails and the caller
// asks the user to take a screenshot instead.
const val CUSTOMER_SERVICE_QR_ASSET = "customer_service_qr.png"

/**
 * Writes the customer-service QR image into the gallery (Pictures) through MediaStore.
 */
fun saveCustomerServiceQrToGallery(context: Context): Result<Uri> = runCatching {
    val bitmap = context.assets.open(CUSTOMER_SERVICE_QR_ASSET).use { BitmapFactory.decodeStream(it) }
        ?: error("客服二维码读取失败")
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "customer_service_qr_${System.currentTimeMillis()}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("无法写入相册")
    runCatching {
        val stream = resolver.openOutputStream(uri) ?: error("无法写入相册")
        stream.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
    }.onFailure {
        // A half-written entry is removed so the gallery shows no broken image.
        resolver.delete(uri, null, null)
    }.getOrThrow()
    uri
}
