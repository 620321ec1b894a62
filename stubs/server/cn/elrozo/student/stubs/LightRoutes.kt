// Stands in for the backend's light exam (LightApi: provinces, cities, fields, light info, questions,
// answer config) and the custom light banks (LightCustomApi: upload quota, image analysis, save,
// my banks, delete, voice repair), over stubs/seed/light.json. 3D stays locked unless paidUsers holds
// the user.
package cn.elrozo.student.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

private const val MONTHLY_UPLOADS = 3
private const val MAX_IMAGES = 9
private const val JUNK_LIMIT = 3

class Draft(val batchId: Long, val userId: String, val hash: String, val body: JsonObject)
class Bank(
    val batchId: Long, val userId: String, val provinceId: String, val cityId: String, val fieldId: String,
    val fieldName: String, val notice: String, val items: List<JsonObject>, val images: JsonArray, val updatedAt: Long,
)

class LightStore(private val store: Store) {
    val uploads = HashMap<String, MutableList<Long>>()
    val junk = HashMap<String, Int>()
    val drafts = HashMap<Long, Draft>()
    val banks = LinkedHashMap<Long, Bank>()
    val files = HashMap<String, ByteArray>()
    /** "fieldId/questionId" of seeded questions whose voice was filled by repair-voice. */
    val repaired = HashSet<String>()

    fun deleteUser(userId: String) {
        uploads.remove(userId); junk.remove(userId)
        drafts.values.removeIf { it.userId == userId }
        banks.values.removeIf { it.userId == userId }
    }

    fun bankFor(fieldId: String): Bank? = banks.values.lastOrNull { it.fieldId == fieldId }
}

/** A field's light questions: the seeded ones, or those of a saved custom bank for a custom field. */
internal fun StubServer.lightQuestionsOf(fieldId: String): List<JsonObject> {
    val seeded = seed.light.getAsJsonObject("fields").getAsJsonObject(fieldId)
    if (seeded != null) {
        val pool = seed.light.objects("pool").associateBy { it.s("id") }
        return seeded.strings("questions").mapNotNull { id ->
            val q = pool[id] ?: return@mapNotNull null
            val voiced = seeded.b("voice") || "$fieldId/$id" in store.light.repaired
            q.pick("id", "title", "tags", "skills", "sort", "limiting", "answer", "alternation_count",
                extra = mapOf("voice_url" to if (voiced) "files/voice/light-$id.mp3" else ""))
        }
    }
    val bank = store.light.bankFor(fieldId) ?: return emptyList()
    return bank.items.mapIndexed { index, item ->
        item.pick("title", "tags", "skills", "sort", "limiting", "answer",
            extra = mapOf("id" to (bank.batchId * 100 + index + 1).toString(), "voice_url" to "files/voice/custom-${bank.batchId}-${index + 1}.mp3"))
    }
}

private fun StubServer.lightFields(cityId: String) = seed.fields.filter { it.s("city_id") == cityId && it.i("km") == 3 }

internal fun StubServer.lightRoutes() {
    get("provinces/abbr") { _ -> seed.provinces.map { it.pick("id", "short_title", "title") } }

    get("provinces/city-alph") { c ->
        val province = seed.provinces.firstOrNull { it.s("id") == c.str("id") } ?: refuse("省份不存在", 404)
        mapOf("list" to province.objects("cities").sortedBy { it.s("alph") }.map { it.pick("id", "title", "short_title", "alph") })
    }

    get("provinces/fields") { c ->
        if (seed.city(c.str("id")) == null) refuse("城市不存在", 404)
        if ((c.int("type") ?: 3) != 3) return@get emptyList<Any>()
        lightFields(c.str("id")).map { it.pick("id", "tag", extra = mapOf("name" to it.s("title"))) }
    }

    get("v1/light/index") { c ->
        val fieldId = c.str("field_id")
        val field = seed.field(fieldId)
        if (field == null && store.light.bankFor(fieldId) == null) refuse("考场不存在", 404)
        val info = seed.light.getAsJsonObject("info")
        // Promotion is never offered here, because promo_eligible and promo_remain_seconds are
        // fixed at 0 whatever the user or field.
        info.pick("price", "price_cost", "car_id", "promo_price", "promo_discount", "promo_label",
            "all_vip_lesson_id", "all_vip_price", "all_vip_original_price", extra = mapOf(
                "field_id" to fieldId,
                "is_buy" to if (store.isPaid(c.user)) 1 else 0,
                "lesson_id" to if (field != null) "3d$fieldId" else "0",
                "notice" to field?.s("notice").orEmpty().ifBlank { store.light.bankFor(fieldId)?.notice.orEmpty() },
                "msg" to if (store.isPaid(c.user)) "已解锁3D灯光" else "开通后可使用3D灯光模拟",
                "promo_eligible" to 0, "promo_remain_seconds" to 0,
                "light_count" to lightQuestionsOf(fieldId).size,
            ))
    }

    // mod 0: the whole bank; mod 1: an exam (opening, five random middle questions, closing).
    get("v1/light/list") { c ->
        val all = lightQuestionsOf(c.str("field"))
        val list = when (c.int("mod") ?: 0) {
            0 -> all
            1 -> all.filter { it.i("sort") == 1 }.take(1) + all.filter { it.i("sort") == 2 }.shuffled().take(5) +
                all.filter { it.i("sort") == 3 }.take(1)
            else -> refuse("模式参数无效")
        }
        mapOf("list" to list)
    }

    // The light values a field's exam judges (LightGroupEngine values 1-9).
    get("v1/light/answer") { c ->
        val fieldId = c.str("field_id")
        if (seed.field(fieldId) == null && store.light.bankFor(fieldId) == null) refuse("考场不存在", 404)
        // The hash is echoed back unchanged, and every field, seeded or custom, gets the same
        // seeded answer set.
        mapOf("field_id" to fieldId, "hash" to c.str("hash"), "answer" to seed.light.get("answer"))
    }
}

internal fun StubServer.lightCustomRoutes() {
    val light = store.light
    fun thisMonth(user: User): Int {
        val start = LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        return light.uploads[user.id].orEmpty().count { it >= start }
    }
    fun quota(user: User) = linkedMapOf(
        "limit" to MONTHLY_UPLOADS, "used" to thisMonth(user), "remaining" to (MONTHLY_UPLOADS - thisMonth(user)).coerceAtLeast(0),
        "blocked_by_junk" to ((light.junk[user.id] ?: 0) >= JUNK_LIMIT), "junk_strikes" to (light.junk[user.id] ?: 0),
        "my_bank_count" to light.banks.values.count { it.userId == user.id },
    )
    fun bankDto(b: Bank) = mapOf(
        "batch_id" to b.batchId, "field_id" to b.fieldId, "province_id" to b.provinceId, "city_id" to b.cityId,
        "name" to b.fieldName, "field_name" to b.fieldName, "tag" to b.fieldName.take(4), "notice" to b.notice,
        "item_count" to b.items.size, "status" to 1, "is_open" to 1, "can_delete" to 1, "audit_status_text" to "已生效",
        "audit_remark" to "", "images" to b.images, "updated_at" to SUBMITTED.format(Instant.ofEpochSecond(b.updatedAt)),
    )

    get("v3/light-custom/status") { c -> quota(c.user()) }

    get("v3/light-custom/fields") { c ->
        val user = c.user
        val cityId = c.str("city_id")
        if (seed.city(cityId) == null) refuse("城市不存在", 404)
        val seeded = lightFields(cityId).map { it.s("id") to it.s("title") }
        val custom = light.banks.values.filter { it.cityId == cityId && seed.field(it.fieldId) == null }.map { it.fieldId to it.fieldName }
        mapOf("list" to (seeded + custom).distinctBy { it.first }.map { (id, name) ->
            val questions = lightQuestionsOf(id)
            val mine = light.banks.values.lastOrNull { it.fieldId == id && it.userId == user?.id }
            mapOf(
                "id" to id, "name" to name, "tag" to (seed.field(id)?.s("tag") ?: name.take(4)), "light_count" to questions.size,
                "has_light" to if (questions.isNotEmpty()) 1 else 0,
                "missing_voice_count" to questions.count { it.s("voice_url").isBlank() },
                "has_my_bank" to if (mine != null) 1 else 0, "my_batch_id" to (mine?.batchId ?: 0),
                "my_item_count" to (mine?.items?.size ?: 0), "my_batch_status_text" to if (mine != null) "已生效" else "",
            )
        })
    }

    // Turns the uploaded photos into a draft: the field's known items (or the standard ones), four per photo.
    post("v3/light-custom/analyze") { c ->
        val user = c.user()
        if ((light.junk[user.id] ?: 0) >= JUNK_LIMIT) refuse("多次上传无效图片，已暂停上传", 403)
        val city = seed.city(c.str("city_id")) ?: refuse("请选择城市")
        val fieldId = c.str("field_id").ifBlank { "0" }
        val field = seed.field(fieldId)
        val fieldName = field?.s("title") ?: c.str("custom_field_name").trim()
        if (fieldId != "0" && field == null) refuse("考场不存在", 404)
        if (fieldName.isBlank()) refuse("请填写考场名称")
        if (c.files.isEmpty()) refuse("请上传图片")
        if (c.files.size > MAX_IMAGES) refuse("最多上传${MAX_IMAGES}张图片")
        val warnings = mutableListOf<String>()
        val images = c.files.filterIndexed { i, f ->
            imageType(f.bytes).also { if (it == null) warnings += "第${i + 1}张不是有效图片，已忽略" } != null
        }
        if (images.isEmpty()) {
            light.junk[user.id] = (light.junk[user.id] ?: 0) + 1
            refuse("未识别到有效图片")
        }
        val hash = sha256(images.joinToString("") { sha256(String(it.bytes, Charsets.ISO_8859_1)) })
        light.drafts.values.firstOrNull { it.userId == user.id && it.hash == hash }?.let { cached ->
            return@post cached.body.deepCopy().apply {
                addProperty("from_cache", true); addProperty("remaining_images", MONTHLY_UPLOADS - thisMonth(user))
            }
        }
        if (thisMonth(user) >= MONTHLY_UPLOADS) refuse("本月上传次数已用完", 429)
        light.uploads.getOrPut(user.id) { mutableListOf() } += now()
        val batchId = store.nextId().toLong()
        val urls = images.mapIndexed { i, f ->
            val path = "files/upload/$batchId/${i + 1}.${imageType(f.bytes)}"
            light.files[path] = f.bytes
            "{base}$path"
        }
        val known = if (field != null) lightQuestionsOf(fieldId) else emptyList()
        val base = known.ifEmpty { seed.light.objects("pool").filter { it.b("standard") } }
        // The draft's items are the field's seeded questions, or the pool's standard ones when the
        // field has none, taken four per valid photo (two valid photos give the first eight). The
        // photos are checked only by their magic bytes and their content is never read. Confidence
        // is a fixed 95 for a known field's items and 60 otherwise.
        val items = base.take(images.size * 4).map {
            it.pick("sort", "title", "answer", "limiting", "tags", "skills", extra = mapOf(
                "confidence" to if (known.isEmpty()) 60 else 95,
                "note" to if (known.isEmpty()) "按常见灯光题生成，请对照图片核对" else "",
            ))
        }
        val body = JsonObject().apply {
            addProperty("batch_id", batchId); addProperty("field_id", fieldId); addProperty("province_id", city.s("province_id"))
            addProperty("city_id", city.s("id")); addProperty("field_name", fieldName); addProperty("notice", field?.s("notice").orEmpty())
            add("items", jsonArray(items)); add("warnings", jsonArray(warnings.map { JsonPrimitive(it) }))
            add("images", jsonArray(urls.map { JsonPrimitive(it) })); addProperty("from_cache", false)
        }
        light.drafts[batchId] = Draft(batchId, user.id, hash, body)
        body.deepCopy().apply { addProperty("remaining_images", MONTHLY_UPLOADS - thisMonth(user)) }
    }

    // Saves the edited draft as the user's bank for the field (a new custom field when field_id is 0).
    post("v3/light-custom/save") { c ->
        val user = c.user()
        val batchId = c.long("batch_id") ?: refuse("批次无效")
        val draft = light.drafts[batchId]?.takeIf { it.userId == user.id } ?: refuse("识别批次不存在", 404)
        val fieldName = c.str("field_name").trim().ifBlank { refuse("请填写考场名称") }
        val city = seed.city(c.str("city_id")) ?: refuse("请选择城市")
        val items = c.json("items")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        if (items.isEmpty() || items.size > 30) refuse("请保留1-30道题目")
        items.forEachIndexed { i, item ->
            val answer = item.strings("answer").map { it.toIntOrNull() }
            if (item.s("title").isBlank()) refuse("第${i + 1}题缺少题目")
            if (item.i("sort") !in 1..3) refuse("第${i + 1}题顺序无效")
            if (item.i("limiting") !in 1..60) refuse("第${i + 1}题限时无效")
            if (answer.isEmpty() || answer.any { it == null || it !in 1..9 }) refuse("第${i + 1}题答案无效")
        }
        val requested = c.str("field_id").ifBlank { "0" }
        val fieldId = when {
            requested == "0" -> "9$batchId"
            seed.field(requested) != null || light.banks[batchId]?.fieldId == requested -> requested
            else -> refuse("考场不存在", 404)
        }
        val voiced = seed.light.objects("pool").map { it.s("title") }.toSet()
        val reused = items.count { it.s("title") in voiced }
        light.banks.remove(batchId)
        light.banks[batchId] = Bank(batchId, user.id, city.s("province_id"), city.s("id"), fieldId, fieldName,
            c.str("notice").trim(), items.map { it.deepCopy() }, draft.body.getAsJsonArray("images"), now())
        // No audio is made on save. reused_voice counts items whose title matches a pool question,
        // synthesized_voice is simply the remainder, and failed_voice is always 0. The custom
        // voice URLs from lightQuestionsOf are answered by Files.serve with the same silent WAV.
        ok("保存成功，题库已生成", "batch_id" to batchId, "field_id" to fieldId, "field_name" to fieldName,
            "reused_voice" to reused, "synthesized_voice" to items.size - reused, "failed_voice" to 0)
    }

    get("v3/light-custom/my-banks") { c ->
        val user = c.user()
        mapOf("list" to light.banks.values.filter { it.userId == user.id }.sortedByDescending { it.updatedAt }.map(::bankDto))
    }

    post("v3/light-custom/delete") { c ->
        val user = c.user()
        val bank = c.long("batch_id")?.let { light.banks[it] }?.takeIf { it.userId == user.id } ?: refuse("题库不存在", 404)
        light.banks.remove(bank.batchId)
        ok("已删除")
    }

    // Fills the missing voice entries of a seeded field's questions.
    post("v3/light-custom/repair-voice") { c ->
        c.user()
        val fieldId = c.str("field_id")
        if (seed.field(fieldId) == null && light.bankFor(fieldId) == null) refuse("考场不存在", 404)
        val missing = lightQuestionsOf(fieldId).filter { it.s("voice_url").isBlank() }
        // Repair only records "fieldId/questionId" in repaired, which turns on voice_url for those
        // questions in later lightQuestionsOf calls. No audio is produced, and files/voice/ paths
        // are served as a tenth of a second of silence.
        missing.forEach { light.repaired += "$fieldId/${it.s("id")}" }
        // LightRepository reads the result's text under "message".
        val message = if (missing.isEmpty()) "语音完整，无需修复" else "已修复${missing.size}条语音"
        ok(message, "message" to message, "field_id" to fieldId, "fixed" to missing.size, "failed" to 0)
    }
}

/** jpg/png/webp from the file's magic bytes, or null for anything else. */
private fun imageType(b: ByteArray): String? = when {
    b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "jpg"
    b.size > 8 && String(b, 1, 3, Charsets.ISO_8859_1) == "PNG" -> "png"
    b.size > 12 && String(b, 0, 4, Charsets.ISO_8859_1) == "RIFF" && String(b, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "webp"
    else -> null
}
