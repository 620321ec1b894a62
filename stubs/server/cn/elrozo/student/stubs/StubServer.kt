// Stands in for the app's REST backend (BuildConfig.STU_API_BASE_URL, read through AppConfig.apiBaseUrl):
// every path of the Retrofit interfaces in data/*/*Api.kt, answered in the ApiEnvelope shape from the
// seed files in stubs/seed and an in-memory store. It runs in the caller's JVM on a free loopback port.
package cn.elrozo.student.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

/** A request the server turns down: answered with HTTP 200 and an envelope whose code is not 200. */
class Refused(val code: Int, message: String) : Exception(message)

/** A call that needs a user and has no valid access-token: answered with HTTP 401. */
class Unauthorized : Exception("请先登录")

/**
 * Start with `val server = StubServer().start()`, point the app at `server.baseUrl`, end with `stop()`.
 * SMS codes are "sent" by printing a line to [out]. [clock] gives epoch seconds (token and code expiry).
 */
class StubServer(
    val tokenTtlSeconds: Long = 7 * 24 * 3600L,
    private val out: PrintStream = System.out,
    val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    seedDir: File = File(System.getProperty("stubs.seed", "stubs/seed")),
) {
    val seed = Seed(seedDir)
    val store = Store(this)

    /** Ids of users who have paid. Nothing in stubs/ adds to it, so every user is unpaid. */
    val paidUsers: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    private val routes = HashMap<String, (Call) -> Any?>()
    private var http: HttpServer? = null
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /** The server root with a trailing slash, e.g. http://127.0.0.1:40123/ (the app's base URL). */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(http) { "stub server not started" }.address.port}/"

    /** The CDN base the app is given (AppConfig.cdnBaseUrl), where answers put the update APK; [baseUrl] when unset. */
    var cdnBaseUrl: String? = null

    /** The H5 base the app is given (AppConfig.h5BaseUrl), where answers put H5 content pages; [baseUrl] when unset. */
    var h5BaseUrl: String? = null

    init {
        authRoutes()
        userRoutes()
        bookingRoutes()
        theoryRoutes()
        learningRoutes()
        practicalRoutes()
        schoolRoutes()
        lightRoutes()
        lightCustomRoutes()
        contentRoutes()
    }

    fun get(path: String, handler: (Call) -> Any?) { routes["GET $path"] = handler }
    fun post(path: String, handler: (Call) -> Any?) { routes["POST $path"] = handler }

    fun start(): StubServer {
        check(http == null) { "stub server already started" }
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    fun now(): Long = clock()

    /** The server's output: where SMS codes go. */
    fun say(line: String) = out.println(line)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.trimStart('/')
            // The legal documents stand at the H5 root (h5BaseUrl + fileName).
            if (ex.requestMethod == "GET" && (path.startsWith("files/") || path.matches(Regex("stu_\\w+\\.html")))) {
                val file = Files.serve(this, path)
                if (file == null) sendJson(ex, 404, envelope(404, "文件不存在", null))
                else sendBytes(ex, 200, file.first, file.second)
                return
            }
            val route = routes["${ex.requestMethod} $path"]
                ?: return sendJson(ex, 404, envelope(404, "接口不存在：/$path", null))
            val data = try {
                route(Call(ex, this))
            } catch (e: Refused) {
                return sendJson(ex, 200, envelope(e.code, e.message, mapOf("status" to -1, "msg" to e.message)))
            }
            sendJson(ex, 200, envelope(200, "success", data))
        } catch (e: Unauthorized) {
            sendJson(ex, 401, envelope(401, e.message, null))
        } catch (e: Exception) {
            e.printStackTrace(out)
            sendJson(ex, 500, envelope(500, "服务器错误：${e.message}", null))
        } finally {
            ex.close()
        }
    }

    private fun envelope(code: Int, msg: String?, data: Any?) = mapOf("code" to code, "msg" to msg, "data" to data)

    private fun sendJson(ex: HttpExchange, status: Int, body: Any) {
        // Seed text writes "{base}" where the server's own URL belongs (images, PDFs), "{cdn}" for the APK,
        // "{h5}" for H5 content pages.
        val text = gson.toJson(body).replace("{base}", baseUrl).replace("{cdn}", cdnBaseUrl ?: baseUrl)
            .replace("{h5}", h5BaseUrl ?: baseUrl)
        sendBytes(ex, status, "application/json; charset=utf-8", text.toByteArray())
    }

    private fun sendBytes(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}

/** One request: query, body (JSON, form fields or multipart text parts), uploaded files, and its user. */
class Call(ex: HttpExchange, private val server: StubServer) {
    val query: Map<String, String> = form(ex.requestURI.rawQuery)
    val body = JsonObject()
    val files = mutableListOf<Upload>()

    init {
        val bytes = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        when {
            bytes.isEmpty() -> Unit
            type.startsWith("multipart/") ->
                multipart(bytes, type.substringAfter("boundary=").substringBefore(';').trim('"'))
            type.contains("x-www-form-urlencoded") -> form(String(bytes)).forEach { (k, v) -> body.addProperty(k, v) }
            else -> {
                val json = runCatching { JsonParser.parseString(String(bytes, Charsets.UTF_8)) }.getOrNull()
                if (json == null || !json.isJsonObject) throw Refused(400, "请求体不是 JSON 对象")
                json.asJsonObject.entrySet().forEach { (k, v) -> body.add(k, v) }
            }
        }
    }

    /** The signed-in user, or null when the access-token is missing, unknown or expired. */
    val user: User? by lazy { server.store.userByToken(query["access-token"]) }

    fun user(): User = user ?: throw Unauthorized()

    /** A parameter from the query or the body, as text; "" when absent. */
    fun str(name: String): String {
        query[name]?.let { return it }
        val e = body.get(name) ?: return ""
        return when {
            e.isJsonNull -> ""
            e.isJsonPrimitive -> e.asString
            else -> e.toString()
        }
    }

    fun int(name: String): Int? = str(name).trim().toIntOrNull()
    fun long(name: String): Long? = str(name).trim().toLongOrNull()
    fun double(name: String): Double? = str(name).trim().toDoubleOrNull()
    fun json(name: String): JsonElement? = body.get(name)?.takeUnless { it.isJsonNull }

    /** page (1-based) and num (page size) with the app's bounds. */
    fun paging(defaultSize: Int = 10): Pair<Int, Int> {
        val page = int("page") ?: 1
        val num = int("num") ?: defaultSize
        if (page < 1) throw Refused(400, "页码无效")
        if (num !in 1..50) throw Refused(400, "每页条数无效")
        return page to num
    }

    private fun multipart(bytes: ByteArray, boundary: String) {
        val delim = "--$boundary".toByteArray()
        var pos = indexOf(bytes, delim, 0)
        while (pos >= 0) {
            val start = pos + delim.size
            if (start + 1 < bytes.size && bytes[start] == '-'.code.toByte() && bytes[start + 1] == '-'.code.toByte()) break
            val next = indexOf(bytes, delim, start)
            if (next < 0) break
            // Each part: CRLF, headers, CRLF CRLF, content, CRLF before the next delimiter.
            val part = bytes.copyOfRange(start + 2, next - 2)
            val split = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            if (split >= 0) {
                val headers = String(part, 0, split, Charsets.UTF_8)
                val content = part.copyOfRange(split + 4, part.size)
                val name = Regex("(?<!file)name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
                val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                if (fileName != null) files += Upload(name, fileName, content)
                else body.addProperty(name, String(content, Charsets.UTF_8))
            }
            pos = next
        }
    }

    private fun indexOf(data: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - needle.size) {
            for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun form(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}

class Upload(val name: String, val fileName: String, val bytes: ByteArray)
