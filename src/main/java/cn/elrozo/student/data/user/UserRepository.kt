package cn.elrozo.student.data.user

import cn.elrozo.student.data.network.ApiException
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Either 15 digits, or 17 digits followed by a digit or an uppercase X.
 */
private val CLAIM_IDENTITY_REGEX = Regex("""^(?:\d{15}|\d{17}[0-9X])$""")

/**
 * Checks only the shape, so 2023-13-45 passes.
 */
private val CLAIM_DATE_REGEX = Regex("""^\d{4}-\d{2}-\d{2}$""")

// A response is accepted only when its "status" field is 1.
private fun JsonElement.requireAccepted(defaultMessage: String): JsonObject {
    val obj = takeIf { it.isJsonObject }?.asJsonObject
        ?: throw ApiException(-1, defaultMessage)
    // A missing or non-numeric status becomes null, which fails the check and reports code -1.
    val status = obj["status"]?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }
    if (status != 1) {
        throw ApiException(status ?: -1, obj.message().ifBlank { defaultMessage })
    }
    return obj
}

/**
 * Uses the first non-blank value of "msg", then "message". Returns empty if neither has one.
 */
private fun JsonObject.message(): String =
    sequenceOf("msg", "message")
        .mapNotNull { key -> get(key)?.takeIf { it.isJsonPrimitive }?.runCatching { asString }?.getOrNull() }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()

private fun UserOrderDto.toDomain(): UserOrder? {
    // Orders with a blank title are dropped. Times that do not parse as numbers become null.
    val safeTitle = title?.trim().orEmpty().takeIf { it.isNotBlank() } ?: return null
    return UserOrder(
        safeTitle,
        pay_time?.toLongOrNull(),
        exp_time?.toLongOrNull(),
        logo.orEmpty(),
        km.orEmpty(),
        url.orEmpty(),
        type_id.orEmpty(),
        lesson_id.orEmpty(),
        field_id.orEmpty(),
    )
}

private fun StudentNoticeDto.toSummary(): StudentNotice? {
    // Notices without an id are skipped. A blank title falls back to a fixed label.
    val safeId = id?.takeIf { it.isNotBlank() } ?: return null
    return StudentNotice(
        id = safeId,
        title = title?.trim().orEmpty().ifBlank { "系统通知" },
        createdAt = created_at.orEmpty(),
        message = msg.orEmpty(),
    )
}

private fun StudentNoticeDto.toDetail(): StudentNotice? = toSummary()?.copy(message = msg.orEmpty())
