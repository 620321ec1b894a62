package cn.elrozo.student.data.light

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

/**
 * 将 JSON 对象映射为 [LightQuestion]；媒体路径拼接到 [mediaBaseUrl] 上。
 * `@return` id 为空时返回 null。
 */
private fun JsonObject.toQuestion(mediaBaseUrl: String): LightQuestion? {
    val id = stringOrEmpty("id")
    // A question without an id yields null so callers can skip it.
    if (id.isBlank()) return null
    // A zero, negative or unparseable limiting falls back to 5.
    val lim = intOrDefault("limiting", 5).takeIf { it > 0 } ?: 5
    val alt = run {
        // The first key with a positive value wins, so key order sets precedence. The result is 0
        // when none is positive.
        for (k in LightGroupEngine.ALTERNATION_LIMIT_KEYS) {
            val v = intOrDefault(k, 0)
            if (v > 0) return@run v
        }
        0
    }
    val voiceRel = stringOrEmpty("voice_url")
    // voice_path is read only when voice_url is blank.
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
        limiting = lim,
        alternationCountLimit = alt,
        answer = parseAnswerList(get("answer")),
        voiceUrl = voiceResolved,
        videoUrl = videoResolved,
    )
}

/** `answer` 可为 `[0,1]`、JSON 字符串 `"[0,1]"`、或单个数字。 */
fun parseAnswerList(el: JsonElement?): List<Int> {
    if (el == null || el.isJsonNull) return emptyList()
    if (el.isJsonArray) {
        // Elements that are not integers are dropped without discarding the rest.
        return el.asJsonArray.mapNotNull { asIntOrNull(it) }
    }
    if (el.isJsonPrimitive) {
        val p = el.asJsonPrimitive
        if (p.isNumber) return listOfNotNull(asIntOrNull(p))
        if (p.isString) {
            val s = p.asString.trim()
            if (s.isBlank()) return emptyList()
            // Handles a string holding JSON, e.g. "[0,1]" gives [0,1]. If parsing fails, the whole
            // trimmed string is tried as one Int.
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
    val e = get(key)?.takeUnless { it.isJsonNull }
    return when (e) {
        null -> ""
        else ->
            when {
                // Numbers and booleans become their text. Objects and arrays give "".
                e.isJsonPrimitive -> e.asString
                else -> ""
            }
    }
        ?.trim()
        .orEmpty()
}

private fun JsonObject.intOrDefault(key: String, def: Int): Int {
    val e = get(key) ?: return def
    return asIntOrNull(e) ?: def
}

private fun JsonObject.longOrDefault(key: String, def: Long): Long {
    val e = get(key) ?: return def
    if (e.isJsonNull) return def
    if (!e.isJsonPrimitive) return def
    val p = e.asJsonPrimitive
    return when {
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
        p.isNumber -> runCatching { p.asInt != 0 }.getOrElse { def }
        // Only "1" or "true" (any case) is true. Any other string is false, not def.
        p.isString -> p.asString.trim().let { it == "1" || it.equals("true", true) }
        else -> def
    }
}

private fun asIntOrNull(e: JsonElement): Int? {
    if (e.isJsonNull) return null
    if (!e.isJsonPrimitive) return null
    val p = e.asJsonPrimitive
    return when {
        p.isNumber -> runCatching { p.asInt }.getOrNull()
        p.isString -> p.asString.trim().toIntOrNull()
        else -> null
    }
}
