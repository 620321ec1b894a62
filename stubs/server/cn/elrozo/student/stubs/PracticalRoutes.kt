// Stands in for the backend's practical-subject content (PracticalApi: k2/k3 home, catalogues, exam
// fields, lessons, roads, articles) and knowledge content (KnowledgeApi: news, flows) over
// stubs/seed/practical.json and content.json.
package cn.elrozo.student.stubs

import com.google.gson.JsonObject

internal fun StubServer.practicalRoutes() {
    val items = seed.practical.objects("items")
    val lessons = seed.practical.objects("lessons")
    fun itemDto(o: JsonObject) = o.pick("id", "logo", "title", "url")
    fun lessonDto(o: JsonObject) = o.pick("id", "title", "logo", "field_id", extra = mapOf("updated_at" to o.l("updated_at"), "type_id" to o.i("type_id", 1)))
    fun km(c: Call): Int = c.int("km")?.takeIf { it in 1..4 } ?: refuse("科目参数无效")
    fun fieldsOf(cityId: String, km: Int) = seed.fields.filter { it.s("city_id") == cityId && it.i("km") == km }

    get("v3/km/jcs") { c ->
        val km = km(c)
        mapOf(
            "jj_lists" to items.filter { it.i("km") == km && it.s("kind") == "jj" }.map(::itemDto),
            "jc_lists" to items.filter { it.i("km") == km && it.s("kind") == "jc" }.map(::itemDto),
        )
    }

    get("v3/km/index") { c ->
        val km = km(c)
        if (c.str("driver").ifBlank { "c" } !in DRIVERS) refuse("车型参数无效")
        val cityId = c.str("city_id")
        val fieldId = c.str("field_id").takeUnless { it == "0" || it.isBlank() }
            ?: fieldsOf(cityId, km).firstOrNull()?.s("id").orEmpty()
        // ll_ver is always 1. ll_cnt counts the light questions of the given field, or of the
        // city's first field for that km when field_id is 0 or blank, and it is 0 when that city
        // has no such field.
        mapOf(
            "ll_cnt" to lightQuestionsOf(fieldId).size,
            "ll_ver" to 1,
            "dh_list" to items.filter { it.i("km") == km && it.s("kind") == "dh" }.map(::itemDto),
            "jj_list" to items.filter { it.i("km") == km && it.s("kind") == "jj" }.take(4).map(::itemDto),
            "jc_list" to items.filter { it.i("km") == km && it.s("kind") == "jc" }.take(4).map(::itemDto),
            "k2_lesson" to items.firstOrNull { it.s("kind") == "k2_lesson" && km == 2 }?.let(::itemDto),
            "k3_lesson" to if (km == 3) lessons.filter { it.s("field_id") == fieldId }
                .map { it.pick("id", "title", "logo", extra = mapOf("url" to "{base}files/page/lesson-${it.s("id")}.html")) } else null,
            "k3_light" to items.firstOrNull { it.s("kind") == "k3_light" && km == 3 }?.let(::itemDto),
        )
    }

    get("v3/km/city-fields") { c ->
        fieldsOf(c.str("city_id"), km(c)).map { it.pick("id", "title", "tag", "logo") }
    }

    get("v3/km/lesson-list") { c ->
        val km = km(c)
        val field = seed.field(c.str("field_id"))?.takeIf { it.i("km") == km } ?: refuse("考场不存在", 404)
        lessons.filter { it.s("field_id") == field.s("id") }.map(::lessonDto)
    }

    // The exam fields of a city that have lessons.
    get("v3/km/lesson-tag") { c ->
        val fields = fieldsOf(c.str("city_id"), km(c)).filter { f -> lessons.any { it.s("field_id") == f.s("id") } }
        mapOf("field_tags" to fields.map { it.pick("title", "tag", "logo", extra = mapOf("field_id" to it.s("id"))) })
    }

    get("v1/lesson/roads") { c ->
        val field = seed.field(c.str("field_id")) ?: refuse("考场不存在", 404)
        field.objects("roads").map { it.pick("title", "path2") }
    }

    get("v1/lesson/details") { c ->
        val lesson = lessons.firstOrNull { it.s("id") == c.str("lesson_id") } ?: refuse("课程不存在", 404)
        lesson.pick("id", "title", "path_url", extra = mapOf(
            "colls" to jsonArray(lessons.filter { it.s("field_id") == lesson.s("field_id") }.map(::lessonDto)),
        ))
    }

    get("v1/article/details") { c ->
        val item = (items + seed.school.objects("articles")).firstOrNull { it.s("id") == c.str("id") } ?: refuse("文章不存在", 404)
        mapOf("datail" to item.pick("id", "title", "content", "logo", "video_path"))
    }

    get("v1/article/km") { c ->
        val km = km(c)
        mapOf("list" to seed.content.objects("news").filter { it.i("km") == km }
            .sortedByDescending { it.l("publish_time") }
            .map { it.pick("id", "title", "publish_time", "logo", "category_name") })
    }

    get("v3/social/flows") { c ->
        val (page, num) = c.paging(20)
        val flows = seed.content.objects("flows").sortedByDescending { it.s("created_at") }
        mapOf("count" to flows.size.toString(), "list" to flows.page(page, num).map {
            it.pick("id", "member_id", "path", "head_portrait", "nickname", "about", "created_at")
        })
    }
}
