package cn.elrozo.student.data.practical

import com.google.gson.Gson
import com.google.gson.JsonElement

/**
 * Maps a subject code to its number, e.g. "k3" gives 3; any other value, including different case,
 * throws.
 */
internal fun String.number(): Int =
    when (this) {
        "k1" -> 1
        "k2" -> 2
        "k3" -> 3
        "k4" -> 4
        else -> throw IllegalArgumentException("subject must be k1, k2, k3, or k4")
    }

/**
 * Items without a non-blank id and title are dropped as null; logo and url may be empty.
 */
private fun PracticalItemDto.toDomain(): PracticalItem? {
    val itemId = id.orEmpty()
    if (itemId.isBlank()) return null
    val itemTitle = title.orEmpty()
    if (itemTitle.isBlank()) return null
    return PracticalItem(
        id = itemId,
        title = itemTitle,
        logo = logo.orEmpty(),
        url = url.orEmpty(),
    )
}

private fun PracticalFieldDto.toDomain(): PracticalField? {
    val fieldId = id.orEmpty()
    if (fieldId.isBlank()) return null
    val fieldTitle = title.orEmpty()
    if (fieldTitle.isBlank()) return null
    // A missing or blank tag takes the title.
    val fieldTag = tag.orEmpty().ifBlank { fieldTitle }
    return PracticalField(
        id = fieldId,
        title = fieldTitle,
        tag = fieldTag,
        logo = logo.orEmpty(),
    )
}

/**
 * Same rules as the PracticalFieldDto mapping, but the id is read from field_id.
 */
private fun PracticalLessonFieldDto.toDomain(): PracticalField? {
    val fieldId = field_id.orEmpty()
    if (fieldId.isBlank()) return null
    val fieldTitle = title.orEmpty()
    if (fieldTitle.isBlank()) return null
    val fieldTag = tag.orEmpty().ifBlank { fieldTitle }
    return PracticalField(
        id = fieldId,
        title = fieldTitle,
        tag = fieldTag,
        logo = logo.orEmpty(),
    )
}

/**
 * A blank field_id takes defaultFieldId; a missing updated_at becomes 0 and a missing type_id
 * becomes 1.
 */
internal fun PracticalLessonDto.toDomain(defaultFieldId: String): PracticalLesson? {
    val lessonId = id.orEmpty()
    if (lessonId.isBlank()) return null
    val lessonTitle = title.orEmpty()
    if (lessonTitle.isBlank()) return null
    return PracticalLesson(
        id = lessonId,
        title = lessonTitle,
        logo = logo.orEmpty(),
        updatedAt = updated_at ?: 0L,
        fieldId = field_id.orEmpty().ifBlank { defaultFieldId },
        typeId = type_id ?: 1,
    )
}

private fun PracticalRoadDto.toDomain(): PracticalRoad? {
    // A road without a path2 image is dropped; the title alone is not enough.
    val imageUrl = path2.orEmpty()
    if (imageUrl.isBlank()) return null
    return PracticalRoad(
        title = title.orEmpty().ifBlank { "考场路线图" },
        imageUrl = imageUrl,
    )
}

// Accepts a single object or an array; elements that fail to parse are skipped.
internal fun JsonElement?.items(): List<PracticalItemDto> {
    if (this == null || isJsonNull) return emptyList()
    val elements = if (isJsonArray) asJsonArray.toList() else listOf(this)
    return with(Gson()) { elements.mapNotNull { runCatching { fromJson(it, PracticalItemDto::class.java) }.getOrNull() } }
}
