package cn.elrozo.student.data.purchase

import com.google.gson.JsonObject

/**
 * Missing, null or unreadable values all give 0, so a caller can't tell them apart.
 */
private fun JsonObject.int(name: String): Int {
    val element = get(name)?.takeUnless { it.isJsonNull } ?: return 0
    return runCatching { element.asInt }.getOrDefault(0)
}

private fun JsonObject.str(name: String): String {
    val element = get(name)?.takeUnless { it.isJsonNull } ?: return ""
    // Objects and arrays read as empty; only primitives are trimmed and returned.
    if (!element.isJsonPrimitive) return ""
    return element.asString.trim()
}

// Accepts JSON booleans, non-zero numbers, and the strings "1" / "true".
private fun JsonObject.bool(name: String): Boolean {
    val element = get(name)?.takeUnless { it.isJsonNull } ?: return false
    if (!element.isJsonPrimitive) return false
    val primitive = element.asJsonPrimitive
    return when {
        primitive.isBoolean -> primitive.asBoolean
        primitive.isNumber -> runCatching { primitive.asInt != 0 }.getOrDefault(false)
        primitive.isString -> primitive.asString.trim().let { it == "1" || it.equals("true", ignoreCase = true) }
        else -> false
    }
}

private fun JsonObject.lessonIds(): Set<String> {
    // A missing or non-array "list" gives an empty set; blank ids are dropped and duplicates
    // collapse.
    val rows = get("list")?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptySet()
    return rows.mapNotNull { row ->
        row.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.get("lesson_id")
            ?.takeUnless { it.isJsonNull }
            ?.asString
    }.filter { it.isNotBlank() }.toSet()
}
