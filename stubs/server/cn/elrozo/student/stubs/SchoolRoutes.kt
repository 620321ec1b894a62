// Stands in for the backend's school tab (SchoolApi): cities, schools, coaches, school detail and map,
// driver types, articles, and the school lead form, over stubs/seed/school.json and regions.json.
package cn.elrozo.student.stubs

import com.google.gson.JsonObject

internal fun StubServer.schoolRoutes() {
    fun distanceTo(c: Call, o: JsonObject?): Double? =
        distanceKm(c.double("lat"), c.double("lon"), o?.d("lat"), o?.d("lon"))
    fun schoolDto(c: Call, s: JsonObject) = s.pick(
        "id", "name", "instr", "logo", "address", "lat", "lon", "is_vip", "is_vip1", "is_zs", "price", "score",
        extra = mapOf("distance" to distanceTo(c, s)?.let(::oneDecimal).orEmpty()),
    )
    fun schoolsOf(cityId: String) = seed.schools.filter { it.s("city_id") == cityId }

    get("v3/index/all-city") { _ ->
        mapOf("status" to 1, "msg" to "", "data" to seed.provinces.associate { p ->
            p.s("id") to mapOf(
                "province" to mapOf("id" to p.s("id"), "title" to p.s("title")),
                "citys" to p.objects("cities").map { it.pick("id", "title") },
            )
        })
    }

    get("provinces/school") { c ->
        val cityId = c.str("city_id")
        if (seed.city(cityId) == null) refuse("请选择城市")
        schoolsOf(cityId).map { it.pick("id", "name") }
    }

    // type: 0 overall (VIP rank, then score), 1 distance, 2 price, 3 reputation (score).
    get("v3/school/school-list") { c ->
        val (page, num) = c.paging()
        val list = schoolsOf(c.str("city_id"))
        val sorted = when (c.int("type") ?: 0) {
            0 -> list.sortedWith(compareByDescending<JsonObject> { it.i("is_vip1") }.thenByDescending { it.d("score") })
            1 -> list.sortedBy { distanceTo(c, it) ?: Double.MAX_VALUE }
            2 -> list.sortedBy { it.d("price") ?: Double.MAX_VALUE }
            3 -> list.sortedByDescending { it.d("score") }
            else -> refuse("排序参数无效")
        }
        sorted.page(page, num).map { schoolDto(c, it) }
    }

    get("v3/school/school-info") { c ->
        val school = seed.school(c.str("school_id")) ?: refuse("驾校不存在", 404)
        val coaches = seed.coaches.filter { it.s("school_id") == school.s("id") }
        // Followers: the seeded count plus the users who bound this school.
        val students = school.i("students") + store.users.values.count { it.schoolId == school.s("id") }
        mapOf(
            "info" to schoolDto(c, school),
            "coach" to mapOf("count" to coaches.size.toString(), "list" to coaches.map {
                it.pick("id", "head_portrait", "realname", "nickname", "teach_age", "tags")
            }),
            "st_count" to students.toString(),
        )
    }

    get("v3/school/school-map") { c ->
        schoolsOf(c.str("city")).sortedBy { distanceTo(c, it) ?: 0.0 }.map { it.pick("id", "name", "logo", "lat", "lon") }
    }

    // Coaches of the city's schools by score, with the distance to their school.
    get("v3/school/coach-score") { c ->
        val (page, num) = c.paging()
        val schools = schoolsOf(c.str("city_id")).associateBy { it.s("id") }
        seed.coaches.filter { it.s("school_id") in schools }
            .sortedByDescending { it.d("score") }
            .page(page, num)
            .map {
                val school = schools.getValue(it.s("school_id"))
                it.pick("id", "nickname", "head_portrait", "school_id", "is_rem", "score", "discount", "tags", extra = mapOf(
                    "school_name" to school.s("name"), "age" to it.s("teach_age"),
                    "distance" to distanceTo(c, school)?.let(::oneDecimal).orEmpty(),
                ))
            }
    }

    get("v3/ll2/drivers") { _ -> seed.school.objects("drivers").map { it.pick("id", "name") } }

    get("v3/school/index") { _ -> mapOf("article" to seed.school.objects("articles").map { it.pick("id", "logo", "title") }) }

    // Lead forms, checked as SchoolLeadSubmission.validate checks them; one per phone and form type.
    post("v3/school/form") { c ->
        val formType = c.int("form_type")?.takeIf { it in 1..3 } ?: refuse("表单类型无效")
        val memberId = c.str("member_id").trim()
        val phone = c.str("phone").replace(Regex("\\s+"), "")
        if (memberId.isBlank()) refuse("登录信息缺少用户 ID")
        if (!store.users.containsKey(memberId)) refuse("用户不存在", 404)
        if (!CHINA_MOBILE.matches(phone)) refuse("请输入正确的 11 位手机号码")
        if (c.str("driver_type").isBlank()) refuse("请选择驾照类型")
        if (formType == 3) {
            if (c.int("study_type") == null) refuse("请选择您的身份")
        } else {
            if (c.str("name").isBlank()) refuse("请输入您的称呼")
            if (c.str("address").isBlank()) refuse("请输入学车地址")
        }
        if (c.double("lat") == null || c.double("lon") == null) refuse("缺少位置信息")
        if (store.schoolLeads.any { it.s("phone") == phone && it.i("form_type") == formType }) refuse("您已提交过，请等待驾校联系", 409)
        // The lead is only kept in memory in store.schoolLeads with the normalised phone and a
        // timestamp. Nothing here passes it on to a school, even though the reply says the school
        // will get in touch.
        store.schoolLeads += c.body.deepCopy().apply { addProperty("phone", phone); addProperty("created_at", now()) }
        ok("提交成功，驾校将尽快与您联系")
    }
}
