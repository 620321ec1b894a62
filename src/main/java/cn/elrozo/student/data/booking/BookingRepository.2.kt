package cn.elrozo.student.data.booking

import cn.elrozo.student.data.network.ApiEnvelope
import cn.elrozo.student.data.network.ApiException

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.time.LocalDate
import java.time.format.DateTimeFormatter

private val GSON = Gson()

private fun BookingDto.toDomain(): Booking? {
    // A missing or blank id yields null instead of a booking with an empty key.
    val bookingId = id?.takeIf { it.isNotBlank() } ?: return null
    return Booking(
        id = bookingId,
        nickname = nickname?.takeIf { it.isNotBlank() } ?: "教练",
        headPortrait = head_portrait.orEmpty(),
        status = status?.toIntOrNull() ?: -1,
        statusText = status_txt.orEmpty(),
        day = day.orEmpty(),
        hour = hour?.toIntOrNull() ?: 0,
        subjectText = km_txt.orEmpty(),
        msg = msg.orEmpty(),
        createdAt = created_at.orEmpty(),
    )
}

private fun BookingCoachDto.toDomain(): BookingCoach? {
    val coachId = id?.takeIf { it.isNotBlank() } ?: return null
    return BookingCoach(
        id = coachId,
        nickname = nickname?.takeIf { it.isNotBlank() } ?: "教练",
        headPortrait = head_portrait.orEmpty(),
        nums = nums?.takeIf { it.isNotBlank() } ?: "0",
    )
}

// Hours 1..24 are looked up by array index or by object key; hours without entries are left out.
internal fun JsonElement?.toSchedule(): Map<Int, List<BookingScheduleEntry>> {
    if (this == null || isJsonNull) return emptyMap()
    return (1..24).mapNotNull { hour ->
        val rowElement = when {
            // Hour 1 reads index 1, so index 0 of an array is never read.
            isJsonArray -> asJsonArray.getOrNull(hour)
            isJsonObject -> asJsonObject.get(hour.toString())
            else -> null
        }
        val rowItems = rowElement.takeIf { it?.isJsonArray == true }
            ?.asJsonArray
            .orEmpty()
        // An item that Gson cannot parse is dropped alone; the rest of that hour still counts.
        val entries = rowItems.mapNotNull { item ->
            runCatching { GSON.fromJson(item, BookingScheduleEntryDto::class.java) }
                .getOrNull()
                ?.let { dto ->
                    BookingScheduleEntry(
                        studentName = dto.nickname?.takeIf { it.isNotBlank() } ?: "学员",
                        subjectText = dto.km_txt.orEmpty(),
                        message = dto.msg.orEmpty(),
                        statusText = dto.status_txt.orEmpty(),
                    )
                }
        }
        if (entries.isEmpty()) {
            null
        } else {
            hour to entries
        }
    }.toMap()
}

private fun JsonArray.getOrNull(index: Int): JsonElement? =
    if (index < 0 || index >= size()) null else get(index)

private fun JsonArray?.orEmpty(): List<JsonElement> = this?.toList().orEmpty()

/**
 * Expects the eight-digit yyyyMMdd form; any parse failure becomes an IllegalArgumentException
 * carrying the user-facing prompt.
 */
internal fun requireValidDay(day: String) {
    runCatching {
        LocalDate.parse(day, DateTimeFormatter.BASIC_ISO_DATE)
    }.getOrElse {
        throw IllegalArgumentException("请选择预约日期")
    }
}

internal fun ApiEnvelope<JsonElement>.acceptedMessage(
    defaultError: String,
    defaultSuccess: String,
): String {
    // A payload that is not a JSON object fails with code -1 and the default error.
    val payload = requireData().takeIf { it.isJsonObject }?.asJsonObject
        ?: throw ApiException(-1, defaultError)
    // Only a status of exactly 1 succeeds; a missing or non-integer status fails with code -1.
    val status = payload["status"]?.let { runCatching { it.asInt }.getOrNull() }
    // Text comes from the payload's msg or message first, then the envelope's message, then its
    // msg.
    val message = payload.message()
        .ifBlank { this@acceptedMessage.message.orEmpty() }
        .ifBlank { this@acceptedMessage.msg.orEmpty() }
    if (status != 1) {
        throw ApiException(status ?: -1, message.ifBlank { defaultError })
    }
    return message.ifBlank { defaultSuccess }
}

/**
 * Values that cannot be read as a string are skipped, and a blank msg falls through to message.
 */
private fun JsonObject.message(): String =
    sequenceOf("msg", "message")
        .mapNotNull { key -> this[key]?.let { element -> runCatching { element.asString }.getOrNull() } }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
