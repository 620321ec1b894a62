/*
 * Validates booking input on the client, checks that a session exists, calls BookingApi and turns
 * loosely typed responses into domain objects. Each public method checks its arguments before
 * requireSession, so bad input fails with IllegalArgumentException before the login check runs.
 * List calls map DTO rows and drop rows that have no id. Writes go through acceptedMessage, which
 * reads a status flag from the JSON payload. Schedule data is rebuilt into a map keyed by hour.
 */
package cn.elrozo.student.data.booking

import cn.elrozo.student.data.network.ApiEnvelope
import cn.elrozo.student.data.network.ApiException
import cn.elrozo.student.data.session.SessionStore

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * 约课仓库：对远端接口返回的约课数据进行规范化，并统一处理鉴权失败。
 */
class BookingRepository(
    private val api: BookingApi,
    private val sessionStore: SessionStore
) {
    suspend fun bookings(page: Int, pageSize: Int = 10): BookingPage {
        require(page > 0)
        require(pageSize in 1..50)
        requireSession()
        val payload = api.bookings(page, pageSize).requireData()
        val rows = payload.list.orEmpty()
        // Paging uses rows.size, not items.size, so dropped rows still count: with pageSize 10,
        // ten rows where two lack an id give eight items and hasNext stays true.
        val items = rows.mapNotNull { it.toDomain() }
        return BookingPage(
            items = items,
            // 服务端没有返回总数时，用“当前页是否装满”推断是否还有下一页。
            hasNext = rows.size == pageSize
        )
    }

    suspend fun coaches(page: Int, pageSize: Int = 10): BookingCoachPage {
        require(page > 0)
        require(pageSize in 1..50)
        requireSession()
        val payload = api.coaches(page, pageSize).requireData()
        val rows = payload.list.orEmpty()
        // Same paging rule as bookings: a full page of raw rows means another page is assumed.
        val items = rows.mapNotNull { it.toDomain() }
        return BookingCoachPage(
            items = items,
            hasNext = rows.size == pageSize
        )
    }

    suspend fun create(
        day: String,
        hour: Int,
        coachId: String,
        subject: Int,
        message: String
    ): String {
        // 预约提交前先在客户端做轻量校验。
        requireValidDay(day)
        require(hour in 1..24) { "请选择预约时间" }
        require(coachId.isNotBlank()) { "教练信息为空" }
        require(subject in 1..4) { "请选择科目" }
        // The length limit applies after trimming, so "  abc  " counts as 3 characters.
        val normalizedMessage = message.trim()
        require(normalizedMessage.length <= 20) { "留言不能超过20个字" }
        requireSession()
        return api.create(
            BookingCreateRequest(day, hour, coachId, subject, normalizedMessage)
        ).acceptedMessage(
            "约课提交失败",
            "提交成功"
        )
    }

    suspend fun cancel(bookingId: String): String {
        // status=3 表示取消约课。
        require(bookingId.isNotBlank()) { "约课编号为空" }
        requireSession()
        return api.updateStatus(
            BookingStatusRequest(bookingId, 3)
        ).acceptedMessage(
            "撤销约课失败",
            "撤销成功"
        )
    }

    suspend fun schedule(coachId: String, day: String): Map<Int, List<BookingScheduleEntry>> {
        // 时间表读取与约课提交共用同一鉴权口径，这里先做统一会话校验。
        require(coachId.isNotBlank()) { "教练信息为空" }
        requireValidDay(day)
        requireSession()
        // A null list gives an empty map rather than an error.
        return api.schedule(day, coachId).requireData().list.toSchedule()
    }

    /**
     * 未登录时抛出 401 鉴权异常。
     */
    private suspend fun requireSession() {
        // Only the presence of a session is checked; its value is discarded.
        sessionStore.current() ?: throw ApiException(401, "请先登录")
    }
}

private val GSON = Gson()

private fun BookingDto.toDomain(): Booking? {
    // Rows with a null or blank id return null and are filtered out by the callers' mapNotNull.
    val bookingId = id?.takeIf { it.isNotBlank() } ?: return null
    return Booking(
        id = bookingId,
        coachName = nickname?.takeIf { it.isNotBlank() } ?: "教练",
        coachAvatar = head_portrait.orEmpty(),
        status = status?.toIntOrNull() ?: -1,
        statusText = status_txt.orEmpty(),
        day = day.orEmpty(),
        hour = hour?.toIntOrNull() ?: 0,
        subjectText = km_txt.orEmpty(),
        message = msg.orEmpty(),
        createdAt = created_at.orEmpty(),
    )
}

private fun BookingCoachDto.toDomain(): BookingCoach? {
    val coachId = id?.takeIf { it.isNotBlank() } ?: return null
    return BookingCoach(
        id = coachId,
        name = nickname?.takeIf { it.isNotBlank() } ?: "教练",
        avatar = head_portrait.orEmpty(),
        bookingCount = nums?.takeIf { it.isNotBlank() } ?: "0",
    )
}

// Hours 1..24 are looked up by array index or by object key; hours without entries are left out.
internal fun JsonElement?.toSchedule(): Map<Int, List<BookingScheduleEntry>> {
    if (this == null || isJsonNull) return emptyMap()
    return (1..24).mapNotNull { hour ->
        val rowElement = when {
            // In array form, hour h is read from index h, so index 0 is never read and an array
            // needs 25 elements to cover hour 24. In object form, keys are "1" to "24".
            isJsonArray -> asJsonArray.getOrNull(hour)
            isJsonObject -> asJsonObject.get(hour.toString())
            else -> null
        }
        val rowItems = rowElement.takeIf { it?.isJsonArray == true }
            ?.asJsonArray
            .orEmpty()
        // Items that Gson cannot map are skipped silently instead of failing the whole schedule.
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

internal fun requireValidDay(day: String) {
    runCatching {
        // BASIC_ISO_DATE wants eight digits with no separators, so a dashed date is rejected with
        // the date prompt.
        LocalDate.parse(day, DateTimeFormatter.BASIC_ISO_DATE)
    }.getOrElse {
        throw IllegalArgumentException("请选择预约日期")
    }
}

internal fun ApiEnvelope<JsonElement>.acceptedMessage(
    defaultError: String,
    defaultSuccess: String,
): String {
    // A payload that is not a JSON object fails with code -1 and the caller's default error.
    val payload = requireData().takeIf { it.isJsonObject }?.asJsonObject
        ?: throw ApiException(-1, defaultError)
    // A missing or non-numeric status becomes null, which counts as failure with code -1. For
    // example, status 0 throws ApiException(0, message).
    val status = payload["status"]?.let { runCatching { it.asInt }.getOrNull() }
    // Message priority is payload msg, then payload message, then the envelope's message, then the
    // envelope's msg.
    val message = payload.message()
        .ifBlank { this@acceptedMessage.message.orEmpty() }
        .ifBlank { this@acceptedMessage.msg.orEmpty() }
    if (status != 1) {
        throw ApiException(status ?: -1, message.ifBlank { defaultError })
    }
    return message.ifBlank { defaultSuccess }
}

private fun JsonObject.message(): String =
    sequenceOf("msg", "message")
        .mapNotNull { key -> this[key]?.let { element -> runCatching { element.asString }.getOrNull() } }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
