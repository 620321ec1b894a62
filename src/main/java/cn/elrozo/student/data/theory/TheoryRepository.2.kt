package cn.elrozo.student.data.theory

import cn.elrozo.student.data.learning.ExamScoreEntity
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

private fun TheoryHistoryDto.toHistoryItem(): TheoryHistoryItem? {
    // Prefers lilun_id, then id; blank counts as missing, and with neither the entry is dropped.
    val questionId = lilun_id?.takeUnless { it.isBlank() }
        ?: id?.takeUnless { it.isBlank() }
        ?: return null
    // A missing, non-numeric or unknown type maps to Multiple.
    val questionType = when (type?.toIntOrNull()) {
        1 -> QuestionType.Judgment
        2 -> QuestionType.Single
        else -> QuestionType.Multiple
    }
    return TheoryHistoryItem(
        id = questionId,
        text = title.orEmpty().ifBlank { "题目 $questionId" },
        type = questionType,
        count = nums,
    )
}

private fun TheoryQuestion.toHistoryItem(): TheoryHistoryItem = TheoryHistoryItem(
    id = id,
    text = text,
    type = type,
)

private fun ExamScoreEntity.toHistoryItem(): ExamScoreItem = ExamScoreItem(
    score = score,
    subject = subject,
    driver = driver,
    elapsedSeconds = elapsedSeconds,
    createdAtEpochSeconds = createdAtEpochSeconds,
    synced = synced,
)

private fun ExamScoreDto.toHistoryItem(fallback: PracticeKey): ExamScoreItem? {
    // A record without a score is dropped.
    val score = scores ?: return null
    val value = km.orEmpty()
    return ExamScoreItem(
        score = score,
        subject = value.takeLast(2).takeIf { it == "k1" || it == "k4" } ?: fallback.subject,
        driver = value.take(1).takeIf { it in setOf("a", "b", "c", "e") } ?: fallback.driver,
        elapsedSeconds = span ?: 0L,
        createdAtEpochSeconds = created_at ?: 0L,
        synced = true,
    )
}

private fun ScoreRankDto.toRankItem(index: Int): ScoreRankItem? {
    // A non-numeric score drops the row; a kept score is clamped to 0..100.
    val score = scores?.toIntOrNull() ?: return null
    val id = member_id?.takeUnless { it.isBlank() }
        ?: this.id?.takeUnless { it.isBlank() }
        ?: "rank-$index"
    return ScoreRankItem(
        id = id,
        nickname = nickname.orEmpty().ifBlank { "匿名学员" },
        headPortrait = head_portrait.orEmpty(),
        elapsedSeconds = span?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L,
        score = score.coerceIn(0, 100),
    )
}

/**
 * Malformed JSON, a non-object or a blank city all yield null.
 */
private fun String.cityId(): String? = runCatching {
    JsonParser.parseString(this).asJsonObject.get("city")?.asString?.takeIf(String::isNotBlank)
}.getOrNull()

private fun JsonElement?.asObjectList(): List<JsonObject> {
    if (this == null || !isJsonArray) return emptyList()
    return asJsonArray.mapNotNull { value -> value.takeIf(JsonElement::isJsonObject)?.asJsonObject }
}

private fun JsonObject.toCategory(free: Boolean): TheoryCategory? {
    val title = get("title")?.asString?.takeIf(String::isNotBlank) ?: return null
    return TheoryCategory(
        id = get("id")?.asString?.takeIf(String::isNotBlank) ?: "0",
        title = title,
        iconUrl = get("tv")?.asString.orEmpty(),
        free = free,
    )
}

private fun JsonElement?.pageCount(): Int {
    if (this == null || !isJsonObject) return 0
    // A missing or negative num counts as zero pages.
    return asJsonObject.get("num")?.asInt?.coerceAtLeast(0) ?: 0
}

fun VipProgressLogDto.progressObject(): JsonObject? {
    var value = json ?: return null
    // The payload may be JSON encoded as a string, possibly twice.
    repeat(2) {
        if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
            value = runCatching { JsonParser.parseString(value.asString) }.getOrNull() ?: return null
        }
    }
    // Encoded three times still leaves a string, so this returns null.
    return if (value.isJsonObject) value.asJsonObject else null
}

/**
 * Null, JSON null or a value Gson can't read as a boolean counts as false.
 */
private fun JsonElement?.isTruthy(): Boolean =
    if (this == null || isJsonNull) false else runCatching { asBoolean }.getOrDefault(false)

private fun JsonElement?.stringValue(): String? =
    if (this == null || isJsonNull) null else runCatching { asString }.getOrNull()

/**
 * A missing or blank message falls back to a fixed default.
 */
private fun Throwable.visibleMessage(): String =
    message?.takeIf(String::isNotBlank) ?: "网络请求失败"
