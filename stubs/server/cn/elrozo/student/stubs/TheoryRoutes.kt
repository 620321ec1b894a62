// Stands in for the backend's theory question bank (TheoryApi: ll2/list, big-cat, cat, bz-cat) over
// stubs/seed/theory.json, and the per-user learning records (favourites, wrong questions, exam scores,
// rank, VIP progress).
package cn.elrozo.student.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser

private const val VIP_PAGE_SIZE = 5
private val SERVER_SUBJECT = Regex("^[abce]k[14]$")

/** Practice types that open paid content: premium skills, VIP 500 pages and areas, rare papers. */
private val PAID_TYPES = setOf(2, 5, 6, 9, 10)

internal fun StubServer.theoryRoutes() {
    get("v3/ll2/list") { c ->
        val km = subject(c)
        val type = c.int("type") ?: refuse("题型参数无效")
        val pid = c.str("pid").ifBlank { "0" }
        if (type in PAID_TYPES && !store.isPaid(c.user)) refuse("开通VIP后可练习", 403)
        val id = c.str("id")
        if (id.isNotBlank()) {
            val q = seed.question(id)?.takeIf { it.s("km") == km } ?: refuse("题目不存在", 404)
            return@get mapOf("status" to 1, "info" to questionDto(q))
        }
        val all = seed.questions.filter { it.s("km") == km }
        val ids = when (type) {
            // A mock exam: the subject's questions in random order, at most 100 (k1) or 50 (k4).
            4 -> all.shuffled().take(if (km == "k1") 100 else 50)
            5, 6 -> all.filter { it.b("must") == (type == 5) }.page(pid.toIntOrNull() ?: 1, VIP_PAGE_SIZE)
            10 -> all.filter { "mj$pid" in it.strings("cats") }
            else -> if (pid == "0") all else all.filter { pid in it.strings("cats") }
        }.map { it.s("id") }
        if (ids.isEmpty()) return@get mapOf("status" to -1, "msg" to "该分类暂无题目", "data" to ids)
        mapOf("status" to 1, "data" to ids, "info" to questionDto(seed.question(ids.first())!!))
    }

    // type 4: the free skill category (one object); type 3: VIP 500 areas as {id: name}; other types: a list.
    get("v3/ll2/big-cat") { c ->
        val km = subject(c)
        val type = c.int("type") ?: refuse("分类参数无效")
        val cats = seed.theory.objects("categories").filter { it.s("km") == km && it.i("type") == type && it.s("pid").isBlank() }
        val data: Any? = when (type) {
            4 -> cats.firstOrNull()?.pick("id", "title", "tv")
            3 -> cats.associate { it.s("id") to it.s("title") }
            else -> cats.map { it.pick("id", "title", "tv") }
        }
        mapOf("status" to 1, "data" to data)
    }

    get("v3/ll2/cat") { c ->
        val pid = c.str("pid")
        val children = seed.theory.objects("categories").filter { it.s("pid") == pid && pid.isNotBlank() }
        mapOf("status" to 1, "data" to children.map { it.pick("id", "title", "tv") })
    }

    // The number of VIP 500 pages for must (is_must=1) or optional (0) questions.
    get("v3/ll2/bz-cat") { c ->
        val km = subject(c)
        val must = c.int("is_must") == 1
        val count = seed.questions.count { it.s("km") == km && it.b("must") == must }
        mapOf("status" to 1, "data" to mapOf("num" to (count + VIP_PAGE_SIZE - 1) / VIP_PAGE_SIZE))
    }
}

/** km (k1/k4) and driver (a/b/c/e) of a question bank request. */
private fun subject(c: Call): String {
    val km = c.str("km")
    if (km !in setOf("k1", "k4")) refuse("科目参数无效")
    if (c.str("driver").ifBlank { "c" } !in DRIVERS) refuse("车型参数无效")
    return km
}

private fun questionDto(q: JsonObject) = q.pick("id", "type", "question", "ans", "a", "b", "c", "d", "img", "exp", "kws", "kws_vo")

internal fun StubServer.learningRoutes() {
    post("v3/ll/favadd") { c -> mark(c, store.favorites, "收藏成功", countUp = false) }
    post("v3/ll/erradd") { c -> mark(c, store.errors, "已加入错题", countUp = true) }
    post("v3/ll/favdel") { c -> unmark(c, store.favorites, "收藏") }
    post("v3/ll/errdel") { c -> unmark(c, store.errors, "错题") }
    get("v3/ll/favs") { c -> marks(c, store.favorites) }
    get("v3/ll/errs") { c -> marks(c, store.errors) }

    post("v3/ll/exm") { c ->
        val user = c.user()
        val scores = c.int("scores")?.takeIf { it in 0..100 } ?: refuse("成绩无效")
        val km = c.str("km").takeIf { SERVER_SUBJECT.matches(it) } ?: refuse("科目参数无效")
        val span = c.long("span")?.takeIf { it >= 0 } ?: refuse("用时无效")
        val cityId = c.str("city_id")
        if (seed.city(cityId) == null) refuse("城市参数无效")
        store.exams += ExamScore(user.id, scores, km, span, cityId, c.int("type_id") ?: 1, now())
        ok("成绩已保存")
    }

    // The user's scores for driver + km, newest first.
    get("v3/ll/exms") { c ->
        val user = c.user()
        val km = c.str("driver").ifBlank { "c" } + subject(c)
        val list = store.exams.filter { it.userId == user.id && it.km == km }.sortedByDescending { it.createdAt }
        mapOf("status" to 1, "data" to list.map {
            mapOf("scores" to it.scores, "km" to it.km, "span" to it.span, "created_at" to it.createdAt)
        })
    }

    // Each learner's best score (then shortest time) for km, best first; is_rank tells if the caller is listed.
    get("v3/ll/rank") { c ->
        val km = c.str("km").takeIf { SERVER_SUBJECT.matches(it) } ?: refuse("科目参数无效")
        val best = store.exams.filter { it.km == km && store.users.containsKey(it.userId) }
            .groupBy { it.userId }
            .map { (_, list) -> list.sortedWith(compareByDescending<ExamScore> { it.scores }.thenBy { it.span }).first() }
            .sortedWith(compareByDescending<ExamScore> { it.scores }.thenBy { it.span }.thenBy { it.createdAt })
            .take(50)
        val me = c.user
        mapOf(
            "status" to 1,
            "is_rank" to if (me != null && best.any { it.userId == me.id }) 1 else 0,
            "list" to best.mapIndexed { index, e ->
                val u = store.users.getValue(e.userId)
                mapOf(
                    "id" to (index + 1).toString(), "member_id" to u.id, "nickname" to u.nickname, "head_portrait" to u.avatar,
                    "scores" to e.scores.toString(), "span" to e.span.toString(),
                )
            },
        )
    }

    get("v3/ll/jd") { c ->
        val user = c.user()
        val typeId = c.int("type_id") ?: refuse("类型参数无效")
        val km = c.str("km").takeIf { SERVER_SUBJECT.matches(it) } ?: refuse("科目参数无效")
        mapOf("status" to 1, "jd" to progressRows(user, typeId, km))
    }

    // Stores one progress row; json must be a JSON object such as {"s1":"2021"} or {"z1":true}.
    get("v3/ll/vip-record") { c ->
        val user = c.user()
        val typeId = c.int("type_id")?.takeIf { it in 1..2 } ?: refuse("类型参数无效")
        val km = c.str("km").takeIf { SERVER_SUBJECT.matches(it) } ?: refuse("科目参数无效")
        val json = runCatching { JsonParser.parseString(c.str("json")) }.getOrNull()
        if (json == null || !json.isJsonObject || json.asJsonObject.size() == 0) refuse("进度数据无效")
        store.progress += Progress(user.id, typeId, km, json.toString())
        ok("进度已保存")
    }

    // VIP overview: skill rows (type 1), VIP 500 rows (type 2), passed mock exams (fz) and rare papers (mj).
    get("v3/vip/index") { c ->
        val user = c.user()
        val km = c.str("driver").ifBlank { "c" } + subject(c)
        val passed = store.exams.filter { it.userId == user.id && it.km == km && it.scores >= 90 }
        mapOf(
            "fz" to passed.count { it.typeId == 1 },
            "mj" to passed.count { it.typeId == 2 },
            "vip_500" to progressRows(user, 2, km),
            "vip_jq" to progressRows(user, 1, km),
        )
    }
}

private fun StubServer.progressRows(user: User, typeId: Int, km: String) =
    store.progress.filter { it.userId == user.id && it.typeId == typeId && it.km == km }.map { mapOf("json" to it.json) }

private fun StubServer.mark(c: Call, table: HashMap<String, LinkedHashMap<String, Mark>>, msg: String, countUp: Boolean): Any {
    val user = c.user()
    val km = c.str("km").takeIf { SERVER_SUBJECT.matches(it) } ?: refuse("科目参数无效")
    val question = seed.question(c.str("id"))?.takeIf { km.endsWith(it.s("km")) } ?: refuse("题目不存在", 404)
    val marks = table.getOrPut(user.id) { LinkedHashMap() }
    val existing = marks[question.s("id")]
    if (existing == null) marks[question.s("id")] = Mark(question.s("id"), km, 1, now())
    else if (countUp) { existing.nums += 1; existing.updatedAt = now() }
    return ok(msg)
}

private fun StubServer.unmark(c: Call, table: HashMap<String, LinkedHashMap<String, Mark>>, what: String): Any {
    val user = c.user()
    val id = c.str("li_id").ifBlank { c.str("id") }.ifBlank { c.str("question_id") }.ifBlank { c.str("questionId") }
    table[user.id]?.remove(id) ?: refuse("${what}记录不存在", 404)
    return ok("已删除")
}

/** One page (20) of the user's marks for km, most recent first. */
private fun StubServer.marks(c: Call, table: HashMap<String, LinkedHashMap<String, Mark>>): Any {
    val user = c.user()
    val km = c.str("km").takeIf { SERVER_SUBJECT.matches(it) } ?: refuse("科目参数无效")
    val page = c.int("page")?.takeIf { it > 0 } ?: 1
    val list = table[user.id].orEmpty().values.filter { it.km == km }.sortedByDescending { it.updatedAt }.page(page, 20)
    return mapOf("status" to 1, "data" to mapOf("list" to list.map { m ->
        val q = seed.question(m.questionId)
        mapOf("id" to m.questionId, "lilun_id" to m.questionId, "title" to q?.s("question"), "type" to q?.s("type"), "nums" to m.nums)
    }))
}
