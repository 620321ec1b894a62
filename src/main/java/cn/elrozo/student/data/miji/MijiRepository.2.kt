package cn.elrozo.student.data.miji

import cn.elrozo.student.data.network.ApiException

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/** Parse API body that must be a JSON object; anything else throws. */
internal fun JsonElement.asObjectOrThrow(fallbackMsg: String): JsonObject =
    if (isJsonObject) asJsonObject else throw ApiException(200, fallbackMsg)

/** Read optional string field; missing or non-primitive → empty, no exception. */
internal fun JsonObject.str(key: String): String =
    (get(key) as? JsonPrimitive)?.asString.orEmpty()

/** Read optional int field; missing, non-primitive or unparsable → 0. */
internal fun JsonObject.int(key: String): Int {
    // JSON null is a JsonNull, not a JsonPrimitive, so it also yields 0.
    val p = get(key) as? JsonPrimitive ?: return 0
    // Text like "abc" makes asInt throw NumberFormatException, which becomes 0 here.
    return runCatching { p.asInt }.getOrNull() ?: 0
}

/** Read optional boolean field; falls back to "1" / "true" text when not parsable. */
internal fun JsonObject.bool(key: String): Boolean {
    // A missing field or a JSON null reads as false.
    val p = get(key) as? JsonPrimitive ?: return false
    return runCatching { p.asBoolean }.getOrElse {
        val s = p.asString.trim().lowercase()
        s == "1" || s == "true"
    }
}
