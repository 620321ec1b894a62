/*
 * Provides JSON helpers for the repository: reading a primitive as text with an empty fallback,
 * and checking or reading the status and msg fields of an action result object.
 */
@file:JvmName("AuthRepositoryKt")

package cn.elrozo.student.data.auth

import cn.elrozo.student.data.network.ApiException

import com.google.gson.JsonElement

internal fun JsonElement?.stringOrEmpty(): String {
    if (this == null || isJsonNull) return ""
    return if (isJsonPrimitive) asString else ""
}

internal fun JsonElement?.ensureActionSuccess(defaultMessage: String) {
    val obj = this?.takeIf { it.isJsonObject }?.asJsonObject ?: return
    val status = obj.get("status")
        ?.takeIf { it.isJsonPrimitive }
        ?.let { runCatching { it.asInt }.getOrNull() }
    // Only a readable status other than 1 fails, so status 0 throws ApiException(0, msg). A
    // non-object element or a missing or non-integer status passes.
    if (status != null && status != 1) {
        val message = obj.get("msg").stringOrEmpty()
            .ifBlank { defaultMessage }
        throw ApiException(status, message)
    }
}

internal fun JsonElement?.actionMessage(): String {
    val obj = this?.takeIf { it.isJsonObject }?.asJsonObject ?: return ""
    // msg takes priority over message, and a blank or non-primitive value falls through to the
    // empty string.
    return obj.get("msg").stringOrEmpty()
        .ifBlank { obj.get("message").stringOrEmpty() }
}
