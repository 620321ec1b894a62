package cn.elrozo.student.ui.light

import android.content.Context
import android.net.Uri

// Compresses each selected image to JPEG, named light_1.jpg, light_2.jpg, ... in selection order.
internal fun LightCustomUploadViewModel.compressSelectedUris(
    uris: List<Uri>,
    context: Context
): List<Pair<String, ByteArray>> =
    uris.mapIndexed { index, uri ->
        val page = index + 1
        // One unreadable image fails the whole batch; the message gives its 1-based position.
        val bytes = context.compressUriToJpeg(uri)
            ?: throw IllegalStateException("第 $page 张图片读取失败，请重新选择")
        "light_$page.jpg" to bytes
    }
