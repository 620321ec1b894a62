package cn.elrozo.student.ui.main

import android.content.Context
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
