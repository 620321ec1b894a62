/*
 * Fetches driving-practice content through PracticalApi, unwraps each response with requireData,
 * and maps the loosely typed DTOs into domain models. Entries without an id or title are dropped,
 * and blank optional fields get defaults. Before any request that takes a subject, String.number
 * turns the code "k1".."k4" into a number, so an unknown code throws IllegalArgumentException and
 * no request is sent. lessonDetail merges two requests, and items() reads JSON fields that may
 * hold either one object or an array.
 */
package cn.elrozo.student.data.practical

import cn.elrozo.student.data.network.ApiException

import com.google.gson.Gson
import com.google.gson.JsonElement

class PracticalRepository(
    private val api: PracticalApi,
) {
    suspend fun fields(subject: String, cityId: String): List<PracticalField> =
        api.fields(cityId = cityId, subject = subject.number()).requireData().mapNotNull { it.toDomain() }

    /**
     * The defaults are passed to the API unchanged, so callers that omit them always request
     * driver "c" and field "0".
     */
    suspend fun home(
        subject: String,
        cityId: String,
        driver: String = "c",
        fieldId: String = "0",
    ): PracticalHome {
        val data = api.home(cityId = cityId, driver = driver, subject = subject.number(), fieldId = fieldId).requireData()
        // A missing count becomes 0 and missing lists become empty. The k3_lesson and k2_lesson
        // fields go through items(), so each may be one object or an array. Only the first
        // parsable k2 lesson is kept, and it is null when none parse.
        return PracticalHome(
            questionCount = data.ll_cnt ?: 0,
            navigation = data.dh_list.orEmpty().mapNotNull { it.toDomain() },
            projects = data.jj_list.orEmpty().mapNotNull { it.toDomain() },
            basics = data.jc_list.orEmpty().mapNotNull { it.toDomain() },
            fieldLessons = data.k3_lesson.items().mapNotNull { it.toDomain() },
            light = data.k3_light?.toDomain(),
            k2Lesson = data.k2_lesson.items().firstOrNull()?.toDomain(),
        )
    }

    suspend fun catalog(subject: String, kind: PracticalCatalogKind): List<PracticalItem> {
        val data = api.catalog(subject = subject.number()).requireData()
        // One catalog response carries both lists, and kind only selects which one is mapped.
        val raw = when (kind) {
            PracticalCatalogKind.Project -> data.jj_lists
            PracticalCatalogKind.Basic -> data.jc_lists
        }
        return raw.orEmpty().mapNotNull { it.toDomain() }
    }

    suspend fun lessonFields(subject: String, cityId: String): List<PracticalField> =
        api.lessonFields(subject = subject.number(), cityId = cityId).requireData().field_tags.orEmpty().mapNotNull { it.toDomain() }

    suspend fun lessons(subject: String, fieldId: String): List<PracticalLesson> {
        // A blank field id is rejected with IllegalArgumentException before the subject is
        // converted or any request is made.
        require(fieldId.isNotBlank()) { "field id is required" }
        // A lesson without its own field_id takes the requested fieldId.
        return api.lessons(fieldId = fieldId, subject = subject.number()).requireData().mapNotNull { it.toDomain(fieldId) }
    }

    suspend fun lessonDetail(lessonId: String, fieldId: String): PracticalLessonDetail {
        require(lessonId.isNotBlank()) { "lesson id is required" }
        require(fieldId.isNotBlank()) { "field id is required" }
        // The roads request runs only after the detail request has returned.
        val detail = api.lessonDetail(lessonId = lessonId).requireData()
        val roads = api.lessonRoads(fieldId = fieldId).requireData().mapNotNull { it.toDomain() }
        return PracticalLessonDetail(
            id = detail.id.orEmpty().ifBlank { lessonId },
            title = detail.title.orEmpty().ifBlank { "考场课程" },
            videoUrl = detail.path_url.orEmpty(),
            collection = detail.colls.orEmpty().mapNotNull { it.toDomain(fieldId) },
            roads = roads,
        )
    }

    suspend fun article(id: String): PracticalArticle {
        require(id.isNotBlank()) { "article id is required" }
        // A response without a datail object is raised as an ApiException with code -1 instead of
        // producing an empty article.
        val article = api.article(id = id).requireData().datail
            ?: throw ApiException(-1, "文章内容为空")
        return PracticalArticle(
            id = article.id.orEmpty().ifBlank { id },
            title = article.title.orEmpty().ifBlank { "详情" },
            html = article.content.orEmpty(),
            imageUrl = article.logo.orEmpty(),
            videoUrl = article.video_path.orEmpty(),
        )
    }
}

/**
 * The match is exact and case-sensitive: "k3" gives 3, while "K3" or "3" throws.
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
 * An item needs both a non-blank id and a non-blank title. For example, id "12" with title ""
 * yields null and is filtered out by mapNotNull.
 */
private fun PracticalItemDto.toDomain(): PracticalItem? {
    val itemId = id.orEmpty()
    if (itemId.isBlank()) return null
    val itemTitle = title.orEmpty()
    if (itemTitle.isBlank()) return null
    return PracticalItem(
        id = itemId,
        title = itemTitle,
        imageUrl = logo.orEmpty(),
        contentUrl = url.orEmpty(),
    )
}

private fun PracticalFieldDto.toDomain(): PracticalField? {
    val fieldId = id.orEmpty()
    if (fieldId.isBlank()) return null
    val fieldTitle = title.orEmpty()
    if (fieldTitle.isBlank()) return null
    // A blank tag falls back to the title, so tag null with title "A" gives tag "A".
    val fieldTag = tag.orEmpty().ifBlank { fieldTitle }
    return PracticalField(
        id = fieldId,
        title = fieldTitle,
        tag = fieldTag,
        imageUrl = logo.orEmpty(),
    )
}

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
        imageUrl = logo.orEmpty(),
    )
}

/**
 * A missing updated_at becomes 0 and a missing type_id becomes 1.
 */
internal fun PracticalLessonDto.toDomain(defaultFieldId: String): PracticalLesson? {
    val lessonId = id.orEmpty()
    if (lessonId.isBlank()) return null
    val lessonTitle = title.orEmpty()
    if (lessonTitle.isBlank()) return null
    return PracticalLesson(
        id = lessonId,
        title = lessonTitle,
        imageUrl = logo.orEmpty(),
        updatedAtEpochSeconds = updated_at ?: 0L,
        fieldId = field_id.orEmpty().ifBlank { defaultFieldId },
        typeId = type_id ?: 1,
    )
}

/**
 * A road without a path2 image is dropped, and a blank title gets a fixed fallback.
 */
private fun PracticalRoadDto.toDomain(): PracticalRoad? {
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
    // A lone object is wrapped, so {…} is handled as a one-element array.
    val elements = if (isJsonArray) asJsonArray.toList() else listOf(this)
    // runCatching isolates each element, so one malformed entry is skipped without failing the
    // rest of the list.
    return with(Gson()) { elements.mapNotNull { runCatching { fromJson(it, PracticalItemDto::class.java) }.getOrNull() } }
}
