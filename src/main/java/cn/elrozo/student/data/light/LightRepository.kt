/*
 * Turns the server's loosely typed JSON for the light exam into the app's models, and sends the
 * user's own light banks back as request objects. Each call unwraps its response with requireData,
 * then either reads a DTO or walks the raw JsonElement with the private helpers at the end of the
 * file. Those helpers read a missing, null, wrongly shaped or unparsable value as its default
 * instead of throwing. Only objectOrThrow fails, with ApiException(-1, message), when a payload
 * that must be an object is not one. Relative media paths become full URLs through joinMediaUrl,
 * and ids go out as numbers through wireId.
 */
package cn.elrozo.student.data.light

import cn.elrozo.student.data.network.ApiException

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Province, city and field lists, questions, answers and info come from [lightApi]; quota, image
 * analysis and the user's own banks from [customApi]. Media paths are joined onto [mediaBaseUrl].
 */
class LightRepository(
    private val lightApi: LightApi,
    private val mediaBaseUrl: String,
    private val customApi: LightCustomApi,
) {
    /**
     * The endpoint only carries the short title, so it also serves as the name.
     */
    suspend fun provinces(): List<LightProvince> =
        lightApi.provinces().requireData().mapNotNull { dto ->
            val id = dto.id.orEmpty()
            // An id that is missing or only whitespace leaves the entry out; a kept id is used as
            // sent, without trimming.
            if (id.isBlank()) return@mapNotNull null
            val title = dto.short_title.orEmpty()
            LightProvince(id = id, name = title, shortTitle = title)
        }

    suspend fun cities(provinceId: String): List<LightCity> {
        // The payload stays a raw JsonElement because its shape varies, so it is checked below
        // instead of being bound to a DTO.
        val root = lightApi.cities(provinceId).requireData()
        // The cities come either as one array or grouped under their initial letters; groups are
        // flattened in their given order.
        val rows = when {
            root.isJsonArray -> root.asJsonArray.toList()
            // A group value that is not an array adds nothing, and a root that is neither array
            // nor object gives an empty list.
            root.isJsonObject -> root.asJsonObject.entrySet().flatMap { (_, group) ->
                if (group.isJsonArray) group.asJsonArray.toList() else emptyList()
            }
            else -> emptyList()
        }
        return rows.mapNotNull { el ->
            val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val id = o.stringOrEmpty("id")
            if (id.isBlank()) return@mapNotNull null
            val fullName = o.stringOrEmpty("title")
            // The label prefers short_title: title "Guangzhou" with a blank short_title gives
            // label "Guangzhou"; fullName is always title, even when it is blank.
            LightCity(id = id, label = o.stringOrEmpty("short_title").ifBlank { fullName }, fullName = fullName)
        }
    }

    /**
     * Fields with their light-bank status (official lights, missing voices, the user's own bank).
     */
    suspend fun fields(cityId: String, provinceId: String = ""): List<LightFieldOption> =
        customApi.fields(cityId = cityId, provinceId = provinceId).requireData().objects().mapNotNull { o ->
            val id = o.stringOrEmpty("id")
            if (id.isBlank()) return@mapNotNull null
            val name = o.stringOrEmpty("name")
            // lightCount is read first because it also serves as the default for hasLight below.
            val lightCount = o.intOrDefault("light_count", 0)
            // A blank tag takes the name; without a has_light flag any light counts.
            LightFieldOption(
                id = id,
                name = name,
                tag = o.stringOrEmpty("tag").ifBlank { name },
                lightCount = lightCount,
                hasLight = o.boolOrDefault("has_light", lightCount > 0),
                missingVoiceCount = o.intOrDefault("missing_voice_count", 0),
                hasMyBank = o.boolOrDefault("has_my_bank", false),
                myBatchId = o.longOrDefault("my_batch_id", 0L),
                myItemCount = o.intOrDefault("my_item_count", 0),
                myBatchStatusText = o.stringOrEmpty("my_batch_status_text"),
            )
        }

    /**
     * The one-argument form asks for list mode 0.
     */
    suspend fun questions(fieldId: String): List<LightQuestion> = questions(0, fieldId)

    /**
     * [examId] is sent as the list mode; questions without an id are skipped.
     */
    suspend fun questions(examId: Int, fieldId: String): List<LightQuestion> =
        lightApi.questions(mode = examId, fieldId = fieldId).requireData().objects()
            .mapNotNull { it.toQuestion(mediaBaseUrl) }

    /**
     * The light values this field's exam uses; an empty list lets the judge accept every value.
     */
    suspend fun answers(fieldId: String): List<Int> {
        val root = lightApi.answerConfig(fieldId = fieldId).requireData()
        // The config is either an object that holds the list under "answer" or the list itself;
        // {"answer":"[1,3]"} and [1,3] both give [1, 3].
        return parseAnswerList(if (root.isJsonObject) root.asJsonObject.get("answer") else root)
    }

    suspend fun info(fieldId: String): LightInfo {
        // A non-object payload throws ApiException(-1) with this text as its message.
        val o = lightApi.info(fieldId = fieldId).requireData().objectOrThrow("灯光考场信息为空")
        // A payload without field_id is taken as the requested field.
        return LightInfo(
            fieldId = o.stringOrEmpty("field_id").ifBlank { fieldId },
            isBuy = o.boolOrDefault("is_buy", false),
            lessonId = o.stringOrEmpty("lesson_id"),
            price = o.stringOrEmpty("price"),
            priceCost = o.stringOrEmpty("price_cost"),
            carId = o.stringOrEmpty("car_id"),
            notice = o.stringOrEmpty("notice"),
            message = o.stringOrEmpty("message"),
            promoEligible = o.boolOrDefault("promo_eligible", false),
            promoPrice = o.stringOrEmpty("promo_price"),
            promoDiscount = o.stringOrEmpty("promo_discount"),
            promoLabel = o.stringOrEmpty("promo_label"),
            promoRemainSeconds = o.intOrDefault("promo_remain_seconds", 0),
            allVipLessonId = o.stringOrEmpty("all_vip_lesson_id"),
            allVipPrice = o.stringOrEmpty("all_vip_price"),
            allVipOriginalPrice = o.stringOrEmpty("all_vip_original_price"),
        )
    }

    suspend fun repairFieldVoices(fieldId: String): LightRepairVoiceResult {
        // The field id goes out as a number, so "12" is sent as 12 and a blank id as 0.
        val o = customApi.repairVoice(LightRepairVoiceRequest(field_id = fieldId.wireId()))
            .requireData().objectOrThrow("语音补齐失败")
        return LightRepairVoiceResult(
            fieldId = o.stringOrEmpty("field_id").ifBlank { fieldId },
            fixed = o.intOrDefault("fixed", 0),
            failed = o.intOrDefault("failed", 0),
            message = o.stringOrEmpty("message").ifBlank { "语音补齐完成" },
        )
    }

    suspend fun uploadQuota(): LightUploadQuota {
        val o = customApi.status().requireData().objectOrThrow("上传额度加载失败")
        // With no limit from the server the quota is taken as 3.
        val limit = o.intOrDefault("limit", 3)
        val used = o.intOrDefault("used", 0)
        return LightUploadQuota(
            limit = limit,
            used = used,
            remaining = o.intOrDefault("remaining", (limit - used).coerceAtLeast(0)),
            blockedByJunk = o.boolOrDefault("blocked_by_junk", false),
            junkStrikes = o.intOrDefault("junk_strikes", 0),
            myBankCount = o.intOrDefault("my_bank_count", 0),
        )
    }

    /**
     * Sends the JPEG bytes as one multipart request; a blank [fieldId] means a typed field name.
     */
    suspend fun analyzeImages(
        images: List<ByteArray>,
        provinceId: String,
        cityId: String,
        fieldId: String,
        fieldName: String,
    ): LightAnalyzeDraft {
        // Every image goes under the same part name images[], and the file names follow list
        // order: light_0.jpg, light_1.jpg and so on.
        val parts = images.mapIndexed { index, bytes ->
            MultipartBody.Part.createFormData("images[]", "light_$index.jpg", bytes.toRequestBody(JPEG))
        }
        // Unlike the JSON calls, these ids go as plain text parts, so a blank fieldId is sent as
        // an empty string, not as 0.
        val o = customApi.analyzeImages(
            images = parts,
            provinceId = provinceId.toRequestBody(TEXT),
            cityId = cityId.toRequestBody(TEXT),
            fieldId = fieldId.toRequestBody(TEXT),
            customFieldName = fieldName.toRequestBody(TEXT),
            source = SOURCE.toRequestBody(TEXT),
        ).requireData().objectOrThrow("图片识别失败")
        return LightAnalyzeDraft(
            batchId = o.longOrDefault("batch_id", 0L),
            fieldId = o.stringOrEmpty("field_id"),
            provinceId = o.stringOrEmpty("province_id"),
            cityId = o.stringOrEmpty("city_id"),
            fieldName = o.stringOrEmpty("field_name"),
            notice = o.stringOrEmpty("notice"),
            items = o.get("items").objects().map { item ->
                LightEditableItem(
                    sort = item.intOrDefault("sort", 2),
                    title = item.stringOrEmpty("title"),
                    answer = parseAnswerList(item.get("answer")),
                    limiting = item.intOrDefault("limiting", LightGroupEngine.DEFAULT_LIMITING),
                    tags = item.stringOrEmpty("tags"),
                    skills = item.stringOrEmpty("skills"),
                    confidence = item.intOrDefault("confidence", 100),
                    note = item.stringOrEmpty("note"),
                )
            },
            warnings = o.stringList("warnings"),
            images = o.stringList("images").map { joinMediaUrl(mediaBaseUrl, it) },
            fromCache = o.boolOrDefault("from_cache", false),
            remainingImages = o.intOrDefault("remaining_images", 0),
        )
    }

    suspend fun saveCustomBank(
        batchId: Long,
        provinceId: String,
        cityId: String,
        fieldId: String,
        fieldName: String,
        notice: String,
        items: List<LightEditableItem>,
    ): LightSaveResult {
        val o = customApi.saveCustomBank(
            LightSaveBankRequest(
                batch_id = batchId,
                province_id = provinceId.wireId(),
                city_id = cityId.wireId(),
                field_id = fieldId.wireId(),
                field_name = fieldName,
                notice = notice,
                items = items.map {
                    // Answers go out as strings, [1, 3] as ["1", "3"]; confidence and note stay on
                    // the device.
                    LightSaveItemPayload(
                        sort = it.sort,
                        title = it.title,
                        answer = it.answer.map(Int::toString),
                        limiting = it.limiting,
                        tags = it.tags,
                        skills = it.skills,
                    )
                },
            ),
        ).requireData().objectOrThrow("保存失败")
        // A new field gets its id from the server; otherwise the sent values stand.
        return LightSaveResult(
            batchId = o.longOrDefault("batch_id", batchId),
            fieldId = o.stringOrEmpty("field_id").ifBlank { fieldId },
            fieldName = o.stringOrEmpty("field_name").ifBlank { fieldName },
            message = o.stringOrEmpty("message"),
            reusedVoice = o.intOrDefault("reused_voice", 0),
            synthesizedVoice = o.intOrDefault("synthesized_voice", 0),
            failedVoice = o.intOrDefault("failed_voice", 0),
        )
    }

    suspend fun myBanks(): List<LightMyBankItem> =
        customApi.myBanks().requireData().objects().mapNotNull { o ->
            // A bank without a batch id could not be deleted or opened, so it is dropped.
            val batchId = o.longOrDefault("batch_id", 0L)
            // A zero, negative, missing or unparsable batch_id all end up here.
            if (batchId <= 0L) return@mapNotNull null
            LightMyBankItem(
                batchId = batchId,
                fieldId = o.stringOrEmpty("field_id"),
                provinceId = o.stringOrEmpty("province_id"),
                cityId = o.stringOrEmpty("city_id"),
                name = o.stringOrEmpty("name"),
                tag = o.stringOrEmpty("tag"),
                notice = o.stringOrEmpty("notice"),
                itemCount = o.intOrDefault("item_count", 0),
                status = o.intOrDefault("status", 0),
                isOpen = o.boolOrDefault("is_open", false),
                canDelete = o.boolOrDefault("can_delete", false),
                auditStatusText = o.stringOrEmpty("audit_status_text"),
                auditRemark = o.stringOrEmpty("audit_remark"),
                images = o.stringList("images").map { joinMediaUrl(mediaBaseUrl, it) },
                updatedAt = o.stringOrEmpty("updated_at"),
            )
        }

    suspend fun deleteMyBank(batchId: Long, fieldId: String) {
        // No result is returned; the call only has to succeed.
        customApi.deleteBank(LightDeleteBankRequest(batch_id = batchId, field_id = fieldId.wireId())).ensureSuccess()
    }

    companion object {
        private const val SOURCE = "app_android"
        private val JPEG = "image/jpeg".toMediaType()
        private val TEXT = "text/plain".toMediaType()

        /**
         * City and province codes share their first two digits: "440100" gives "440000". Anything
         * that does not start with two digits gives "".
         */
        fun resolveProvinceId(cityId: String): String {
            // Leading spaces are trimmed first, so " 440100" still gives "440000"; "4" is too
            // short and gives "".
            val prefix = cityId.trim().take(2)
            if (prefix.length < 2 || !prefix.all(Char::isDigit)) return ""
            return prefix + "0000"
        }

        /**
         * A blank path stays "" so a missing file can be told apart; absolute URLs pass through.
         * Exactly one slash joins base and path.
         */
        fun joinMediaUrl(base: String, path: String): String {
            val p = path.trim()
            if (p.isBlank()) return ""
            if (p.startsWith("http://") || p.startsWith("https://")) return p
            // Duplicate slashes at the seam are removed: base "host/media/" with path "/v/1.mp3"
            // gives "host/media/v/1.mp3".
            return base.trimEnd('/') + "/" + p.trimStart('/')
        }
    }
}

/** The ids go to the server as numbers; a blank or non-numeric id is sent as 0. */
private fun String.wireId(): Int = trim().toIntOrNull() ?: 0

/**
 * Used where the screen cannot go on without an object; the message is the user-facing text passed
 * in.
 */
private fun JsonElement.objectOrThrow(message: String): JsonObject =
    if (isJsonObject) asJsonObject else throw ApiException(-1, message)

/** A list payload is an array of objects or an object holding it under "list". */
private fun JsonElement?.objects(): List<JsonObject> {
    if (this == null || isJsonNull) return emptyList()
    val rows = when {
        isJsonArray -> asJsonArray
        // An object with no array under "list" yields an empty list, not an error.
        isJsonObject -> asJsonObject.get("list")?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        else -> return emptyList()
    }
    // Non-object entries in the array are dropped silently.
    return rows.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
}

/**
 * Numbers and booleans in the array are taken as their text; blank strings and non-primitives are
 * dropped, and a key that is not an array gives an empty list.
 */
private fun JsonObject.stringList(key: String): List<String> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray
        ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString?.trim()?.takeIf(String::isNotBlank) }
        .orEmpty()

/**
 * 将 JSON 对象映射为 [LightQuestion]；媒体路径拼接到 [mediaBaseUrl] 上。
 * `@return` id 为空时返回 null。
 */
private fun JsonObject.toQuestion(mediaBaseUrl: String): LightQuestion? {
    val id = stringOrEmpty("id")
    if (id.isBlank()) return null
    // A zero, negative or unparseable limiting falls back to DEFAULT_LIMITING.
    val limiting = intOrDefault("limiting", LightGroupEngine.DEFAULT_LIMITING).takeIf { it > 0 } ?: LightGroupEngine.DEFAULT_LIMITING
    // The keys are tried in the order ALTERNATION_LIMIT_KEYS lists them; the first positive value
    // wins, and 0 means none was set.
    val alternationCountLimit = run {
        for (k in LightGroupEngine.ALTERNATION_LIMIT_KEYS) {
            val v = intOrDefault(k, 0)
            if (v > 0) return@run v
        }
        0
    }
    // voice_url is preferred, with voice_path as the fallback; when both are blank, joinMediaUrl
    // returns "".
    val voiceRel = stringOrEmpty("voice_url")
    val voiceResolved =
        if (voiceRel.isNotBlank()) {
            LightRepository.joinMediaUrl(mediaBaseUrl, voiceRel)
        } else {
            val legacy = stringOrEmpty("voice_path")
            LightRepository.joinMediaUrl(mediaBaseUrl, legacy)
        }
    val videoResolved = LightRepository.joinMediaUrl(mediaBaseUrl, stringOrEmpty("video_path"))
    return LightQuestion(
        id = id,
        title = stringOrEmpty("title"),
        tags = stringOrEmpty("tags"),
        skills = stringOrEmpty("skills"),
        sort = intOrDefault("sort", 2),
        limiting = limiting,
        alternationCountLimit = alternationCountLimit,
        answer = parseAnswerList(get("answer")),
        voiceUrl = voiceResolved,
        videoUrl = videoResolved,
    )
}

/** `answer` 可为 `[0,1]`、JSON 字符串 `"[0,1]"`、或单个数字。 */
fun parseAnswerList(el: JsonElement?): List<Int> {
    if (el == null || el.isJsonNull) return emptyList()
    if (el.isJsonArray) {
        // Entries that do not read as ints are skipped: [1, "2", null] gives [1, 2].
        return el.asJsonArray.mapNotNull { asIntOrNull(it) }
    }
    if (el.isJsonPrimitive) {
        val p = el.asJsonPrimitive
        if (p.isNumber) return listOfNotNull(asIntOrNull(p))
        if (p.isString) {
            val s = p.asString.trim()
            if (s.isBlank()) return emptyList()
            // The string is parsed as JSON, so "[0,1]" gives [0, 1] and "2" gives [2]. When
            // parsing throws, as it does for "[1,", the text is read as a plain int, which here
            // gives an empty list.
            return runCatching {
                val inner = JsonParser.parseString(s)
                when {
                    inner.isJsonArray -> inner.asJsonArray.mapNotNull { asIntOrNull(it) }
                    inner.isJsonPrimitive -> listOfNotNull(asIntOrNull(inner))
                    else -> emptyList()
                }
            }.getOrElse { listOfNotNull(s.toIntOrNull()) }
        }
    }
    return emptyList()
}

private fun JsonObject.stringOrEmpty(key: String): String {
    // A JSON null counts as missing.
    val e = get(key)?.takeUnless { it.isJsonNull }
    return when (e) {
        null -> ""
        else ->
            when {
                // Numbers and booleans become their text, so 5 reads as "5"; objects and arrays
                // read as "". The result is always trimmed.
                e.isJsonPrimitive -> e.asString
                else -> ""
            }
    }
        ?.trim()
        .orEmpty()
}

private fun JsonObject.intOrDefault(key: String, def: Int): Int {
    val e = get(key) ?: return def
    // asIntOrNull handles null, non-primitive and unparsable values, so each of them falls back to
    // def.
    return asIntOrNull(e) ?: def
}

private fun JsonObject.longOrDefault(key: String, def: Long): Long {
    val e = get(key) ?: return def
    if (e.isJsonNull) return def
    if (!e.isJsonPrimitive) return def
    val p = e.asJsonPrimitive
    return when {
        // runCatching turns a number that Gson cannot read as a Long into def instead of an
        // exception.
        p.isNumber -> runCatching { p.asLong }.getOrElse { def }
        p.isString -> p.asString.trim().toLongOrNull() ?: def
        else -> def
    }
}

private fun JsonObject.boolOrDefault(key: String, def: Boolean): Boolean {
    val e = get(key) ?: return def
    if (e.isJsonNull) return def
    if (!e.isJsonPrimitive) return def
    val p = e.asJsonPrimitive
    return when {
        p.isBoolean -> p.asBoolean
        // Any non-zero number is true: 2 gives true and 0 gives false.
        p.isNumber -> runCatching { p.asInt != 0 }.getOrElse { def }
        // A string never falls back to def. Only "1" or "true", in any case, is true, so "yes" or
        // "" gives false even when def is true.
        p.isString -> p.asString.trim().let { it == "1" || it.equals("true", true) }
        else -> def
    }
}

private fun asIntOrNull(e: JsonElement): Int? {
    if (e.isJsonNull) return null
    if (!e.isJsonPrimitive) return null
    val p = e.asJsonPrimitive
    return when {
        // A numeric string must be a whole int after trimming: " 7 " gives 7, while "7.0" gives
        // null.
        p.isNumber -> runCatching { p.asInt }.getOrNull()
        p.isString -> p.asString.trim().toIntOrNull()
        else -> null
    }
}
