// Stands in for the backend's database: the seed content (stubs/seed/*.json) and the state that
// requests create (users, tokens, SMS codes, bookings, favourites, wrong questions, exam scores,
// progress, forms, light banks), kept in memory for the life of one StubServer.
package cn.elrozo.student.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** The seed files, read once; a file missing from the folder is looked up on the classpath. */
class Seed(private val dir: File) {
    private fun load(name: String): JsonObject {
        val file = File(dir, name)
        val text = if (file.isFile) file.readText() else
            Seed::class.java.getResourceAsStream("/stubs/seed/$name")?.bufferedReader()?.readText()
                ?: error("seed file $name not found in ${dir.absolutePath}")
        return JsonParser.parseString(text).asJsonObject
    }

    val regions = load("regions.json")
    val users = load("users.json")
    val theory = load("theory.json")
    val practical = load("practical.json")
    val school = load("school.json")
    val light = load("light.json")
    val content = load("content.json")

    val provinces: List<JsonObject> = regions.objects("provinces")
    val cities: List<JsonObject> = provinces.flatMap { p -> p.objects("cities").onEach { it.addProperty("province_id", p.s("id")) } }
    fun city(id: String): JsonObject? = cities.firstOrNull { it.s("id") == id }

    val schools = school.objects("schools")
    val coaches = school.objects("coaches")
    fun school(id: String): JsonObject? = schools.firstOrNull { it.s("id") == id }
    fun coach(id: String): JsonObject? = coaches.firstOrNull { it.s("id") == id }

    val questions = theory.objects("questions")
    fun question(id: String): JsonObject? = questions.firstOrNull { it.s("id") == id }

    val fields = practical.objects("fields")
    fun field(id: String): JsonObject? = fields.firstOrNull { it.s("id") == id }
}

class User(
    val id: String,
    var phone: String,
    var username: String,
    var passwordSha256: String,
    var nickname: String,
    var avatar: String,
    var gender: Int = 0,
    var cityId: String = "",
    var schoolId: String = "",
    var carType: String = "c",
    var km: Int = 1,
    var isStudy: Int = 0,
    val did: String = "",
)

class Token(val value: String, val userId: String, val expiresAt: Long)
class SmsCode(val code: String, val expiresAt: Long)
class Booking(val id: String, val userId: String, val coachId: String, val day: String, val hour: Int, val km: Int, val msg: String, var status: Int, val createdAt: Long)
class Mark(val questionId: String, val km: String, var nums: Int, var updatedAt: Long)
class ExamScore(val userId: String, val scores: Int, val km: String, val span: Long, val cityId: String, val typeId: Int, val createdAt: Long)
class Progress(val userId: String, val typeId: Int, val km: String, val json: String)

class Store(private val server: StubServer) {
    private val seed = server.seed
    private val random = SecureRandom()
    private val ids = AtomicLong(100000)

    val users = LinkedHashMap<String, User>()
    val tokens = HashMap<String, Token>()
    val smsCodes = HashMap<String, SmsCode>()
    val bookings = mutableListOf<Booking>()
    val favorites = HashMap<String, LinkedHashMap<String, Mark>>()
    val errors = HashMap<String, LinkedHashMap<String, Mark>>()
    val exams = mutableListOf<ExamScore>()
    val progress = mutableListOf<Progress>()
    val schoolLeads = mutableListOf<JsonObject>()
    val claims = HashMap<String, JsonObject>()
    val light = LightStore(this)

    init {
        for (u in seed.users.objects("users")) {
            val user = User(
                id = u.s("id"), phone = u.s("phone"), username = u.s("username"),
                passwordSha256 = u.s("password_sha256"), nickname = u.s("nickname"), avatar = u.s("head_portrait"),
                gender = u.i("gender"), cityId = u.s("city"), schoolId = u.s("school_id"),
                carType = u.s("car_type").ifBlank { "c" }, km = u.i("km", 1), isStudy = u.i("is_study"), did = "did-${u.s("id")}",
            )
            users[user.id] = user
            // Earlier exam results of the seeded learners, so the rank is never empty.
            u.objects("scores").forEach {
                exams += ExamScore(user.id, it.i("scores"), it.s("km"), it.l("span"), user.cityId, 1, it.l("created_at"))
            }
        }
    }

    fun nextId(): String = ids.incrementAndGet().toString()
    fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun randomCode(): String = (100000 + random.nextInt(900000)).toString()

    fun userByToken(token: String?): User? {
        val t = tokens[token ?: return null] ?: return null
        if (t.expiresAt <= server.now()) {
            tokens.remove(t.value)
            return null
        }
        return users[t.userId]
    }

    fun issueToken(user: User): Token {
        val token = Token(randomHex(24), user.id, server.now() + server.tokenTtlSeconds)
        tokens[token.value] = token
        return token
    }

    fun deleteUser(user: User) {
        users.remove(user.id)
        tokens.values.removeIf { it.userId == user.id }
        bookings.removeIf { it.userId == user.id }
        favorites.remove(user.id)
        errors.remove(user.id)
        exams.removeIf { it.userId == user.id }
        progress.removeIf { it.userId == user.id }
        claims.remove(user.id)
        light.deleteUser(user.id)
        server.paidUsers.remove(user.id)
    }

    fun isPaid(user: User?): Boolean = user != null && user.id in server.paidUsers

    /** The profile the app keeps as the session's user JSON (login "analysis"). */
    fun profile(u: User): JsonObject = JsonObject().apply {
        addProperty("id", u.id)
        addProperty("member_id", u.id)
        addProperty("phone", u.phone)
        addProperty("username", u.username)
        addProperty("nickname", u.nickname)
        addProperty("head_portrait", u.avatar)
        addProperty("gender", u.gender.toString())
        addProperty("city", u.cityId)
        addProperty("city_name", seed.city(u.cityId)?.s("title").orEmpty())
        addProperty("school_id", u.schoolId)
        addProperty("school_name", seed.school(u.schoolId)?.s("name").orEmpty())
        addProperty("car_type", u.carType)
        addProperty("km", u.km.toString())
        addProperty("is_study", u.isStudy)
        addProperty("is_vip", if (isPaid(u)) 1 else 0)
    }
}

// ---- shared helpers for handlers ----

/** The usual "done" answer the repositories read: status 1 and a message, plus extra keys. */
fun ok(msg: String, vararg extra: Pair<String, Any?>): Map<String, Any?> = linkedMapOf("status" to 1, "msg" to msg, *extra)

fun refuse(msg: String, code: Int = 400): Nothing = throw Refused(code, msg)

fun JsonObject.s(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
fun JsonObject.i(key: String, default: Int = 0): Int = s(key).toIntOrNull() ?: default
fun JsonObject.l(key: String): Long = s(key).toLongOrNull() ?: 0L
fun JsonObject.d(key: String): Double? = s(key).toDoubleOrNull()
fun JsonObject.b(key: String): Boolean = s(key).let { it == "1" || it == "true" }
fun JsonObject.objects(key: String): List<JsonObject> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()
fun JsonObject.strings(key: String): List<String> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()

/** A copy holding only [keys] (the ones the app's DTO reads), plus extra values. */
fun JsonObject.pick(vararg keys: String, extra: Map<String, Any?> = emptyMap()): JsonObject = JsonObject().also { o ->
    keys.forEach { k -> get(k)?.let { o.add(k, it) } }
    extra.forEach { (k, v) ->
        when (v) {
            null -> Unit
            is JsonElement -> o.add(k, v)
            is Number -> o.addProperty(k, v)
            is Boolean -> o.addProperty(k, v)
            else -> o.addProperty(k, v.toString())
        }
    }
}

fun jsonArray(items: List<JsonElement>): JsonArray = JsonArray().also { a -> items.forEach(a::add) }

fun <T> List<T>.page(page: Int, num: Int): List<T> = drop((page - 1) * num).take(num)

fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** Great-circle distance in km, or null when the caller sent no location (0/0). */
fun distanceKm(lat: Double?, lon: Double?, toLat: Double?, toLon: Double?): Double? {
    if (lat == null || lon == null || toLat == null || toLon == null || (lat == 0.0 && lon == 0.0)) return null
    val r = Math::toRadians
    val h = sin((r(toLat) - r(lat)) / 2).pow(2) + cos(r(lat)) * cos(r(toLat)) * sin((r(toLon) - r(lon)) / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(h))
}

fun oneDecimal(value: Double): String = "%.1f".format(java.util.Locale.ROOT, value)

val CHINA_MOBILE = Regex("^1[3-9]\\d{9}$")
val DAY = Regex("^\\d{8}$")
val DRIVERS = setOf("a", "b", "c", "e")
