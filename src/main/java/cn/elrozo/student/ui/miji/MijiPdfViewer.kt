/*
 * Shows a PDF from a URL in a full-screen dialog. The file is downloaded once into an app cache
 * folder named by a hash of the URL, its header is checked, and it is opened with the platform
 * PdfRenderer; each page is then laid out as a card in a lazy list. Download and open run in a
 * LaunchedEffect keyed on the URL and a retry counter. The open document lives in Compose state,
 * so replacing it or leaving the screen closes the previous one on the IO dispatcher. Each page
 * card renders its own bitmap through the document's renderPage, and after every fresh download
 * the cache folder is trimmed oldest-first toward a 40 MiB budget.
 */
package cn.elrozo.student.ui.miji

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Byte budget for the .pdf files in the cache folder: 40 × 1024 × 1024 = 41,943,040 bytes.
 * trimPdfCacheLru deletes older files until the total is at or under this, or until no deletable
 * file is left.
 */
private const val MAX_PDF_CACHE_BYTES = 40L * 1024L * 1024L

private val PdfDeepRed = Color(0xFF9E242B)
private val PdfPrimaryRed = Color(0xFFE62129)
private val PdfBackdrop = Color(0xFFF2ECE2)
private val PdfGold = Color(0xFFFFF0BD)
private val PdfInk = Color(0xFF362A27)
private val PdfMuted = Color(0xFF756258)

/**
 * One client is shared by every download and built on first use. OkHttp applies the 90-second read
 * timeout to each read, not to the whole transfer, so a large file that keeps arriving slowly can
 * still finish.
 */
private val pdfHttpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
}

/**
 * The dialog closes only through onClose, which both the system dismiss request and the back label
 * call. Every piece of per-document state is remembered with pdf.url as key, so a new URL resets
 * loading, error, progress, retry count, zoom and document together.
 */
@Composable
fun MijiInAppPdfViewer(
    pdf: ViewingMijiPdf,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val screenWidthDp = configuration.screenWidthDp.dp
    // Bitmap width in pixels is 1.35 times the screen width, clamped to 960..1680. For example,
    // 411 dp at density 2.625 is about 1079 px, and ×1.35 gives 1456. Zoom does not change this
    // width, so enlarged pages are the same bitmaps scaled up.
    val renderWidth = with(density) { screenWidthDp.toPx() }
        .times(1.35f)
        .toInt()
        .coerceIn(960, 1680)

    var loading by remember(pdf.url) { mutableStateOf(true) }
    var errorMsg by remember(pdf.url) { mutableStateOf("") }
    // -1 means no known progress. The loading view shows the percentage and the bar only while the
    // value lies in 0..1.
    var downloadProgress by remember(pdf.url) { mutableFloatStateOf(-1f) }
    // The retry button increments this value, and because it is a LaunchedEffect key, each
    // increment restarts the download and the open.
    var retryToken by remember(pdf.url) { mutableIntStateOf(0) }
    var zoom by remember(pdf.url) { mutableFloatStateOf(1f) }

    var document by remember(pdf.url) { mutableStateOf<ManagedPdfDocument?>(null) }
    // Whenever document changes, or the viewer leaves composition, onDispose closes the value
    // captured for that run. NonCancellable replaces the scope's job in the launch context, so the
    // close still runs even if the remembered scope is already cancelled.
    DisposableEffect(document) {
        val r = document
        onDispose {
            r?.let { old -> scope.launch(Dispatchers.IO + NonCancellable) { closeDocument(old) } }
        }
    }

    // Resets the loading UI, then clears and closes any document that is still open, so the old
    // renderer is released before a new file is fetched and opened.
    LaunchedEffect(pdf.url, retryToken) {
        loading = true
        errorMsg = ""
        downloadProgress = -1f
        document?.let { old ->
            document = null
            withContext(Dispatchers.IO) {
                closeDocument(old)
            }
        }
        // Any exception from downloading or opening lands in onFailure, and its message becomes
        // the error text shown with the retry button.
        runCatching {
            val file = downloadOrGetCachedPdf(context, pdf.url) { percent ->
                downloadProgress = percent
            }
            // opened is captured so that the renderer is still closed if cancellation arrives
            // after openPdfDocument returned but before withContext resumed. The cancellation is
            // then rethrown.
            var opened: ManagedPdfDocument? = null
            try {
                withContext(Dispatchers.IO) {
                    openPdfDocument(file).also { opened = it }
                }
            } catch (e: CancellationException) {
                opened?.let { withContext(NonCancellable) { closeDocument(it) } }
                throw e
            }
        }.onSuccess { doc ->
            document = doc
            loading = false
        }.onFailure { throwable ->
            loading = false
            errorMsg = throwable.message ?: "PDF 下载失败，请检查网络后重试"
        }
    }

    val listState = rememberLazyListState()
    // currentPage is the 1-based number of the first partly visible item. derivedStateOf
    // recomposes readers only when that index changes, not on every scroll pixel.
    val currentPage by remember { derivedStateOf { listState.firstVisibleItemIndex + 1 } }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(PdfBackdrop)
                .navigationBarsPadding()
        ) {
            // The background is applied before statusBarsPadding, so the gradient fills the area
            // behind the status bar while the labels sit below it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.horizontalGradient(
                            listOf(PdfDeepRed, PdfPrimaryRed)
                        )
                    )
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "‹ 返回",
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onClose)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    color = Color(0xFFFFF8E6),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(6.dp))
                // The title takes the width left over after the back label, gets an ellipsis when
                // too long, and falls back to a fixed label when blank.
                Text(
                    text = pdf.title.ifBlank { "2027最新版驾考秘籍" },
                    modifier = Modifier.weight(1f),
                    color = Color(0xFFFFF8E6),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // The local copy lets the else branch use doc as non-null.
                val doc = document
                // Branch order matters. Loading wins first; then an error or a missing document
                // shows the retry view; only a loaded document reaches the page list.
                when {
                    loading -> {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(horizontal = 32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            CircularProgressIndicator(color = PdfPrimaryRed)
                            // The progress becomes a whole percentage, so 0.374 shows as 37%.
                            Text(
                                text = if (downloadProgress in 0f..1f) {
                                    "正在下载秘籍到本地（${(downloadProgress * 100).toInt()}%）"
                                } else {
                                    "正在加载秘籍 PDF..."
                                },
                                color = PdfInk,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            if (downloadProgress in 0f..1f) {
                                LinearProgressIndicator(
                                    progress = { downloadProgress },
                                    modifier = Modifier
                                        .fillMaxWidth(0.7f)
                                        .height(6.dp)
                                        .clip(CircleShape),
                                    color = PdfPrimaryRed,
                                    trackColor = Color(0xFFE5D9C7)
                                )
                            }
                            Text(
                                text = "首次加载自动缓存在本机，后续打开免下载秒开",
                                color = PdfMuted,
                                fontSize = 12.sp
                            )
                        }
                    }

                    errorMsg.isNotBlank() || doc == null -> {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(horizontal = 28.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = errorMsg.ifBlank { "PDF 打开失败" },
                                color = PdfDeepRed,
                                fontSize = 14.sp
                            )
                            Text(
                                text = "重新下载",
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(PdfPrimaryRed)
                                    .clickable { retryToken++ }
                                    .padding(horizontal = 20.dp, vertical = 9.dp),
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    else -> {
                        // Each page is the screen width minus 16 dp, times zoom. For example, a
                        // 400 dp screen at 1.4 gives 384 × 1.4 = 537.6 dp.
                        val pageWidthDp = (screenWidthDp - 16.dp) * zoom
                        Box(
                            modifier = if (zoom > 1.01f) {
                                Modifier
                                    .fillMaxSize()
                                    .horizontalScroll(rememberScrollState())
                            } else {
                                Modifier.fillMaxSize()
                            },
                            contentAlignment = Alignment.TopStart
                        ) {
                            LazyColumn(
                                modifier = if (zoom > 1.01f) {
                                    // When zoomed, the list is one page wide plus its 8 dp start
                                    // and end padding, and the outer horizontal scroll pans across
                                    // it.
                                    Modifier
                                        .width(pageWidthDp + 16.dp)
                                } else {
                                    Modifier.fillMaxSize()
                                },
                                state = listState,
                                contentPadding = PaddingValues(start = 8.dp, top = 10.dp, end = 8.dp, bottom = 72.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // The page index is a stable key because a document's page count
                                // does not change while it is shown.
                                items(doc.pageCount, key = { it }) { index ->
                                    PdfPageCard(
                                        document = doc,
                                        pageIndex = index,
                                        pageCount = doc.pageCount,
                                        targetWidthPx = renderWidth,
                                        modifier = Modifier.width(pageWidthDp)
                                    )
                                }
                            }
                        }

                        // 底部页码与缩放
                        Row(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 14.dp)
                                .clip(CircleShape)
                                .background(Color(0xDC221A18))
                                .border(1.dp, Color(0x4DFFF0BD), CircleShape)
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // coerceIn keeps the label within 1..pageCount. openPdfDocument
                            // rejects zero-page files, so this range is never empty.
                            Text(
                                text = "第 ${currentPage.coerceIn(1, doc.pageCount)} / ${doc.pageCount} 页",
                                color = Color(0xFFFFF8E6),
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "｜",
                                color = Color(0x55FFF8E6),
                                fontSize = 12.sp
                            )
                            // These are the zoom presets. The exact float comparison for the
                            // selected chip works because zoom is only ever set from these
                            // literals or its initial 1f.
                            listOf(1f to "适宽", 1.4f to "放大", 1.8f to "特大").forEach { (value, label) ->
                                val chipSelected = zoom == value
                                Text(
                                    text = label,
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .background(if (chipSelected) PdfGold else Color.Transparent)
                                        .clickable { zoom = value }
                                        .padding(horizontal = 8.dp, vertical = 3.dp),
                                    color = if (chipSelected) PdfDeepRed else Color(0xFFFFF8E6),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Asks document.renderPage for the page when the card first composes, or when the document, index
 * or target width change. A spinner shows in a 0.71 aspect box until a result arrives. Because
 * rendered is remembered with only the document and index as keys, a width change keeps the old
 * bitmap until the new one replaces it.
 */
@Composable
private fun PdfPageCard(
    document: ManagedPdfDocument,
    pageIndex: Int,
    pageCount: Int,
    targetWidthPx: Int,
    modifier: Modifier = Modifier
) {
    var rendered by remember(document, pageIndex) {
        mutableStateOf<Pair<Bitmap, Float>?>(null)
    }
    LaunchedEffect(document, pageIndex, targetWidthPx) {
        rendered = document.renderPage(pageIndex, targetWidthPx)
    }

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .border(0.5.dp, Color(0xFFE3D7C5), RoundedCornerShape(10.dp))
    ) {
        val bitmapPair = rendered
        // A recycled bitmap cannot be drawn, so such a result shows the placeholder instead.
        if (bitmapPair != null && !bitmapPair.first.isRecycled) {
            // The page's ratio is used as width over height and clamped to 0.45..2.2, so an
            // extreme value like 0.2 lays out as 0.45.
            Image(
                bitmap = bitmapPair.first.asImageBitmap(),
                contentDescription = "第 ${pageIndex + 1} 页",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(bitmapPair.second.coerceIn(0.45f, 2.2f)),
                contentScale = ContentScale.FillWidth
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.71f),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(26.dp),
                    color = PdfPrimaryRed,
                    strokeWidth = 2.dp
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFAF6F0))
                .padding(vertical = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "${pageIndex + 1} / $pageCount",
                color = PdfMuted,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Everything runs on the IO dispatcher. A valid cached file is returned at once; otherwise the
 * body is streamed to a temporary file, checked, moved under the cache name and the folder
 * trimmed. onProgress is called from the IO thread during the copy.
 */
private suspend fun downloadOrGetCachedPdf(
    context: Context,
    url: String,
    onProgress: (Float) -> Unit
): File = withContext(Dispatchers.IO) {
    // Only http and https addresses are accepted. Anything else fails before any file or network
    // work.
    if (!url.startsWith("https://") && !url.startsWith("http://")) {
        throw IllegalArgumentException("PDF 地址无效")
    }

    val dir = File(context.cacheDir, "miji_pdf").apply { mkdirs() }
    // The same URL always maps to the same cache file. The name is the first 24 hex characters of
    // the SHA-256 hash, which is 96 bits.
    val hash = sha256Short(url)
    val target = File(dir, "$hash.pdf")

    // 已缓存且有效 -> 秒开
    if (target.exists() && isValidPdfFile(target)) {
        // Refreshing the modification time marks the file as recently used for the LRU order. A
        // failure here is ignored.
        runCatching { target.setLastModified(System.currentTimeMillis()) }
        return@withContext target
    }

    // 下载到临时文件，再原子替换，避免半截损坏
    val tmp = File(dir, "$hash.tmp")
    // A temporary file left by an interrupted earlier attempt is removed before writing.
    if (tmp.exists()) tmp.delete()

    val request = Request.Builder().url(url).get().build()
    pdfHttpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            throw IllegalStateException("PDF 下载失败（HTTP ${response.code}）")
        }
        val body = response.body ?: throw IllegalStateException("PDF 响应为空")
        // contentLength is -1 when the server sends no length. In that case no progress is
        // reported and the UI keeps its indeterminate text. With a known length, 1,048,576 of
        // 4,194,304 bytes reports 0.25.
        val total = body.contentLength()
        body.byteStream().use { input ->
            tmp.outputStream().use { output ->
                val buffer = ByteArray(16384)
                var read: Int
                var written = 0L
                while (input.read(buffer).also { read = it } >= 0) {
                    output.write(buffer, 0, read)
                    written += read
                    if (total > 0L) {
                        onProgress((written.toFloat() / total.toFloat()).coerceIn(0f, 1f))
                    }
                }
                output.flush()
            }
        }
    }

    // The copy is validated before it is moved, so a body that is not a PDF, such as an error page
    // sent with status 200, never ends up under the cache name.
    if (!isValidPdfFile(tmp)) {
        tmp.delete()
        throw IllegalStateException("下载的文件不是有效 PDF，请稍后重试")
    }

    if (target.exists()) target.delete()
    // renameTo can return false, for example across file systems. The fallback copies the file and
    // then deletes the temporary.
    if (!tmp.renameTo(target)) {
        tmp.copyTo(target, overwrite = true)
        tmp.delete()
    }
    runCatching { target.setLastModified(System.currentTimeMillis()) }

    // LRU 清理，最多约 40MB
    trimPdfCacheLru(dir, target, MAX_PDF_CACHE_BYTES)

    target
}

/**
 * Deletes .pdf files oldest-first by modification time until the total is within maxBytes, and
 * never deletes keep. For example, with files of 15, 20 and 12 MB where the 12 MB file is keep,
 * the total of 47 exceeds 40, so the 15 MB file goes and the total of 32 stops the loop. Temporary
 * files are not counted, and any error ends the trim silently.
 */
private fun trimPdfCacheLru(dir: File, keep: File, maxBytes: Long) {
    runCatching {
        val files = dir.listFiles { file -> file.isFile && file.name.endsWith(".pdf", ignoreCase = true) }
            ?.sortedBy { it.lastModified() }
            ?: return
        var total = files.sumOf { it.length() }
        for (file in files) {
            if (total <= maxBytes) break
            // Comparing canonical paths finds the kept file even if the two File objects spell the
            // path differently.
            if (file.canonicalPath == keep.canonicalPath) continue
            val size = file.length()
            // If a delete fails, the total stays the same, so the loop moves on to the next oldest
            // file.
            if (file.delete()) {
                total -= size
            }
        }
    }
}

/**
 * A file counts as a PDF only if it is at least 128 bytes long and starts with the five-byte
 * "%PDF-" header. Any read error gives false.
 */
private fun isValidPdfFile(file: File): Boolean {
    if (!file.isFile || file.length() < 128L) return false
    val header = ByteArray(5)
    return runCatching {
        file.inputStream().use { input ->
            val read = input.read(header)
            read == 5 &&
                header[0] == '%'.code.toByte() &&
                header[1] == 'P'.code.toByte() &&
                header[2] == 'D'.code.toByte() &&
                header[3] == 'F'.code.toByte() &&
                header[4] == '-'.code.toByte()
        }
    }.getOrDefault(false)
}

private fun sha256Short(text: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, so the 32-byte digest is 64 characters before it
    // is cut to 24.
    return digest.joinToString("") { byte -> "%02x".format(byte) }.take(24)
}

/**
 * When opening succeeds, the read-only descriptor and the renderer are handed to
 * ManagedPdfDocument, which then owns them. If the renderer cannot parse the file, the descriptor
 * is closed and the cached copy deleted, so the next try downloads again instead of reopening the
 * same file.
 */
private fun openPdfDocument(localFile: File): ManagedPdfDocument {
    val descriptor = ParcelFileDescriptor.open(localFile, ParcelFileDescriptor.MODE_READ_ONLY)
    val renderer = try {
        PdfRenderer(descriptor)
    } catch (throwable: Throwable) {
        descriptor.runCatching { close() }
        localFile.runCatching { delete() }
        throw throwable
    }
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

/**
 * Runs closeSafely on the IO dispatcher. Callers that are already on IO simply nest the context
 * switch.
 */
private suspend fun closeDocument(document: ManagedPdfDocument) {
    withContext(Dispatchers.IO) {
        document.closeSafely()
    }
}
