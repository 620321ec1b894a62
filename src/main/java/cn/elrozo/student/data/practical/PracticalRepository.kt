package cn.elrozo.student.data.practical

import cn.elrozo.student.data.network.ApiException

class PracticalRepository(
    private val api: PracticalApi,
) {
    suspend fun fields(subject: String, cityId: String): List<PracticalField> =
        api.fields(cityId = cityId, ts = number(subject)).requireData().mapNotNull { it.toDomain() }

    suspend fun home(
        subject: String,
        cityId: String,
        driver: String = "c",
        fieldId: String = "0",
    ): PracticalHome {
        val data = api.home(cityId = cityId, driver = driver, ts = number(subject), field = fieldId).requireData()
        // Missing lists become empty and a missing count becomes 0. Entries that fail conversion
        // are dropped, not failed.
        return PracticalHome(
            subject = data.ll_cnt ?: 0,
            yardshots = data.dh_list.orEmpty().mapNotNull { it.toDomain() },
            projects = data.jj_list.orEmpty().mapNotNull { it.toDomain() },
            basics = data.jc_list.orEmpty().mapNotNull { it.toDomain() },
            charts = items(data.k3_lesson).mapNotNull { it.toDomain() },
            guide = data.k3_light?.toDomain(),
            article = items(data.k2_lesson).firstOrNull()?.toDomain(),
        )
    }

    suspend fun catalog(subject: String, kind: PracticalCatalogKind): List<PracticalItem> {
        val data = api.catalog(ts = number(subject)).requireData()
        // Only the list matching the requested kind is converted. The other one in the same
        // response is ignored.
        val raw = when (kind) {
            PracticalCatalogKind.Project -> data.jj_lists
            PracticalCatalogKind.Basic -> data.jc_lists
        }
        return raw.orEmpty().mapNotNull { it.toDomain() }
    }

    suspend fun lessonFields(subject: String, cityId: String): List<PracticalField> =
        api.lessonFields(ts = number(subject), cityId = cityId).requireData().field_tags.orEmpty().mapNotNull { it.toDomain() }

    suspend fun lessons(subject: String, fieldId: String): List<PracticalLesson> {
        // Blank ids are rejected with IllegalArgumentException before any network call.
        require(fieldId.isNotBlank()) { "field id is required" }
        return api.lessons(fieldId = fieldId, ts = number(subject)).requireData().mapNotNull { it.toDomain(fieldId) }
    }

    suspend fun lessonDetail(lessonId: String, fieldId: String): PracticalLessonDetail {
        require(lessonId.isNotBlank()) { "lesson id is required" }
        require(fieldId.isNotBlank()) { "field id is required" }
        val detail = api.lessonDetail(lessonId = lessonId).requireData()
        // Roads are fetched by field id, not lesson id, and only after the detail call. The calls
        // run one after another, so if either fails, no detail is returned.
        val roads = api.lessonRoads(key = fieldId).requireData().mapNotNull { it.toDomain() }
        // Blank fields fall back to the requested id and a default title.
        return PracticalLessonDetail(
            id = detail.id.orEmpty().ifBlank { lessonId },
            title = detail.title.orEmpty().ifBlank { "考场课程" },
            pathUrl = detail.path_url.orEmpty(),
            expoints = detail.colls.orEmpty().mapNotNull { it.toDomain(fieldId) },
            roads = roads,
        )
    }

    suspend fun article(id: String): PracticalArticle {
        require(id.isNotBlank()) { "article id is required" }
        // An absent article body is raised as an ApiException with code -1, so callers handle it
        // like any other API failure and never get an empty article.
        val article = api.article(id = id).requireData().datail
            ?: throw ApiException(-1, "文章内容为空")
        return PracticalArticle(
            id = article.id.orEmpty().ifBlank { id },
            title = article.title.orEmpty().ifBlank { "详情" },
            content = article.content.orEmpty(),
            logo = article.logo.orEmpty(),
            videoPath = article.video_path.orEmpty(),
        )
    }
}
