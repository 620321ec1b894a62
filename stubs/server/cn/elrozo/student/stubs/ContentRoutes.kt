// Stands in for the backend's miji guides (MijiApi: catalogue, key redemption) and version check
// (AppUpdateApi), over stubs/seed/content.json, and for its file host (CDN/OBS): images, pages, voice
// prompts, miji PDFs, uploaded photos and the update APK under /files/, all made here.
package cn.elrozo.student.stubs

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private val CAR_TYPES = setOf("small", "truck", "moto")

internal fun StubServer.contentRoutes() {
    val miji = seed.content.getAsJsonObject("miji")
    fun pdf(o: JsonObject, open: Boolean, pages: Int) = o.pick("id", "title", "pages", "trial_pages", extra = mapOf(
        "unlocked" to open, "url" to if (open) "{base}files/miji/${o.s("id")}-$pages.pdf" else "",
    ))

    // Free stages are open to everyone; the others open only for a paid user.
    get("v3/miji/catalog") { c ->
        val car = c.str("car_type").ifBlank { "small" }.takeIf { it in CAR_TYPES } ?: refuse("车型参数无效")
        val paid = store.isPaid(c.user)
        val stages = miji.objects("stages").map { st ->
            val supported = car in st.strings("cars")
            val open = supported && (st.b("is_free") || paid)
            st.pick("code", "name", "full_name", "tagline", "is_free", "upgrade_km", "upgrade_tip", "poster_cover_url", "unlock_sources",
                extra = mapOf(
                    "car_supported" to supported,
                    "car_notice" to if (supported) "" else "该阶段暂不支持当前车型",
                    "unlocked" to open,
                    "full_pdf" to st.getAsJsonObject("full_pdf")?.let { pdf(it, open, it.i("pages")) },
                    "trial_pdf" to st.getAsJsonObject("trial_pdf")?.let { pdf(it, supported, it.i("trial_pages")) },
                    "cards" to jsonArray(st.objects("cards").map { card ->
                        card.pick("id", "title", "subtitle", "cover_url", extra = mapOf(
                            "unlocked" to open, "url" to if (open) "{base}files/img/miji-card-${card.s("id")}-long.png" else "",
                        ))
                    }),
                ))
        }
        val bundles = miji.objects("bundles").filter { it.s("car_type") == car }.map {
            it.pick("id", "car_type", "title", "pages", extra = mapOf(
                "unlocked" to paid, "url" to if (paid) "{base}files/miji/bundle${it.s("id")}-${it.i("pages")}.pdf" else "",
            ))
        }
        mapOf(
            "car_type" to car,
            "course_vip" to mapOf("has_theory_vip" to paid, "has_practical_or_all_vip" to paid),
            "stages" to stages,
            "bundles" to bundles,
        )
    }

    // No key exists here, so every code is refused.
    post("v3/miji/redeem") { c ->
        c.user()
        val code = c.str("code").trim()
        if (code.isBlank()) refuse("请输入口令")
        refuse("验证码无效或已失效", 403)
    }

    // Compares the sent version with the newest one the seed lists for the app id.
    get("v2/ver/up") { c ->
        val appId = c.str("appid").ifBlank { "2" }
        val current = parseVersion(c.str("ver")) ?: refuse("版本号无效")
        val newest = seed.content.objects("versions").filter { it.s("appid") == appId }
            .maxWithOrNull { a, b -> compareVersions(parseVersion(a.s("ver"))!!, parseVersion(b.s("ver"))!!) }
        if (newest == null || compareVersions(parseVersion(newest.s("ver"))!!, current) <= 0) return@get mapOf("status" to 1)
        mapOf("status" to 1, "apk" to newest.pick("ver", "appid", "msg", extra = mapOf("path" to "{cdn}files/student-${newest.s("ver")}.apk")))
    }
}

/** Up to four dot-separated numbers, as AppUpdateRepository reads versions. */
fun parseVersion(value: String): List<Long>? {
    val parts = value.trim().split('.')
    if (parts.size > 4 || parts.any { it.isEmpty() || it.length > 9 }) return null
    return parts.map { it.toLongOrNull() ?: return null }
}

fun compareVersions(a: List<Long>, b: List<Long>): Int {
    for (i in 0 until maxOf(a.size, b.size)) {
        val d = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
        if (d != 0) return d
    }
    return 0
}

/** The files the server hosts under /files/: (content type, bytes), or null when there is none. */
object Files {
    private val PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")

    fun serve(server: StubServer, path: String): Pair<String, ByteArray>? {
        val name = path.substringAfterLast('/')
        server.store.light.files[path]?.let { return "image/${name.substringAfterLast('.')}" to it }
        return when {
            path.startsWith("files/img/") && name.endsWith(".png") -> "image/png" to PNG
            (path.startsWith("files/page/") || path == name) && name.endsWith(".html") ->
                "text/html; charset=utf-8" to "<!doctype html><html><body><h3>${name.removeSuffix(".html")}</h3></body></html>".toByteArray()
            path.startsWith("files/voice/") -> "audio/wav" to silence()
            path.startsWith("files/miji/") && name.endsWith(".pdf") -> {
                val pages = name.removeSuffix(".pdf").substringAfterLast('-').toIntOrNull()?.takeIf { it in 1..50 } ?: return null
                "application/pdf" to pdf("Miji ${name.substringBeforeLast('-')}", pages)
            }
            path.startsWith("files/student-") && name.endsWith(".apk") -> "application/vnd.android.package-archive" to apk(name)
            else -> null
        }
    }

    /** A small valid PDF: one line of text per page, Helvetica, with a correct xref table. */
    fun pdf(title: String, pages: Int): ByteArray {
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${(0 until pages).joinToString(" ") { "${4 + it * 2} 0 R" }}] /Count $pages >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        for (page in 1..pages) {
            val text = "BT /F1 24 Tf 72 700 Td (${title.replace(Regex("[()\\\\]"), "")} - page $page of $pages) Tj ET"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + (page - 1) * 2} 0 R >>"
            objects += "<< /Length ${text.length} >>\nstream\n$text\nendstream"
        }
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** A tenth of a second of silence as 8 kHz 16-bit mono WAV: the voice prompt stand-in. */
    private fun silence(): ByteArray {
        val samples = 800
        return ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(samples * 2)
        }.array()
    }

    /** A tiny zip standing in for the update package. */
    private fun apk(name: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("README.txt"))
            zip.write("Stand-in for $name from the stub server.\n".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()
}
