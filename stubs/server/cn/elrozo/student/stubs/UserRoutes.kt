// Stands in for the backend's account, profile, notice, claim and billing endpoints (AuthApi, UserApi,
// PurchaseApi, PaymentApi, SchoolApi.bindSchool). Billing answers unpaid unless paidUsers holds the user.
package cn.elrozo.student.stubs

import com.google.gson.JsonObject

private const val SMS_TTL_SECONDS = 300L
private val CLAIM_IDENTITY = Regex("^(?:\\d{15}|\\d{17}[0-9X])$")
private val CLAIM_DATE = Regex("^\\d{4}-\\d{2}-\\d{2}$")

internal fun StubServer.authRoutes() {
    post("v3/default/sms-code") { c ->
        val phone = c.str("phone").replace(Regex("\\s+"), "")
        if (!CHINA_MOBILE.matches(phone)) refuse("请输入正确的 11 位手机号码")
        val code = store.randomCode()
        store.smsCodes[phone] = SmsCode(code, now() + SMS_TTL_SECONDS)
        // The code is only printed to the stub's own log and never sent by SMS, unlike the
        // backend's sms-code endpoint, which delivers it to the phone.
        say("[stub-sms] phone=$phone code=$code")
        ok("验证码已发送")
    }

    post("v3/default/phone-login") { c ->
        val phone = c.str("phone").replace(Regex("\\s+"), "")
        val code = c.str("code").trim()
        if (!CHINA_MOBILE.matches(phone)) refuse("请输入正确的 11 位手机号码")
        val sent = store.smsCodes[phone] ?: refuse("请先获取验证码")
        if (sent.expiresAt <= now()) {
            store.smsCodes.remove(phone)
            refuse("验证码已过期，请重新获取")
        }
        if (sent.code != code) refuse("验证码错误")
        store.smsCodes.remove(phone)
        // The first login with a phone creates its account.
        val user = store.users.values.firstOrNull { it.phone == phone } ?: User(
            id = store.nextId(), phone = phone, username = phone, passwordSha256 = "",
            nickname = "学员" + phone.takeLast(4), avatar = "{base}files/img/avatar.png", did = "did-" + store.randomHex(6),
        ).also { store.users[it.id] = it }
        login(user)
    }

    post("v3/default/user-login") { c ->
        val name = c.str("username").trim()
        val password = c.str("pwd").ifBlank { c.str("password") }
        if (name.isBlank() || password.isBlank()) refuse("请输入账号和密码")
        val user = store.users.values.firstOrNull { it.username == name || it.phone == name }
        // Accounts made by SMS login have no password, so they can't log in this way.
        if (user == null || user.passwordSha256.isBlank() || user.passwordSha256 != sha256(password)) refuse("账号或密码错误")
        login(user)
    }

    get("v3/default/logout") { c ->
        c.user()
        store.tokens.remove(c.query["access-token"])
        ok("已退出登录")
    }

    get("v3/my/log-off") { c ->
        store.deleteUser(c.user())
        ok("账号已注销")
    }
}

private fun StubServer.login(user: User): Map<String, Any?> {
    val token = store.issueToken(user)
    return ok(
        "登录成功",
        "access_token" to token.value,
        "refresh_token" to store.randomHex(24),
        "expiration_time" to tokenTtlSeconds.toString(),
        "did" to user.did,
        "analysis" to store.profile(user),
    )
}

internal fun StubServer.userRoutes() {
    get("v3/my/info") { c ->
        val user = c.user()
        val subject = c.str("km")
        val driver = c.str("driver").ifBlank { "c" }
        if (subject !in setOf("k1", "k4")) refuse("个人中心统计只支持科目一或科目四")
        if (driver !in DRIVERS) refuse("车型参数无效")
        val km = driver + subject
        val scores = store.exams.filter { it.userId == user.id && it.km == km }
        mapOf(
            "scores" to mapOf(
                "span" to if (scores.isEmpty()) 0.0 else oneDecimal(scores.map { it.scores }.average()).toDouble(),
                "count" to scores.size,
            ),
            "err" to store.errors[user.id].orEmpty().values.count { it.km == km },
            "collection" to store.favorites[user.id].orEmpty().values.count { it.km == km },
            "info" to store.profile(user),
        )
    }

    // Profile edits: {key, value} from UserRepository, or plain fields such as {school_id} from SchoolRepository.
    post("v3/my/up") { c ->
        val user = c.user()
        val changes = if (c.body.has("key")) mapOf(c.str("key") to c.str("value")) else
            c.body.keySet().associateWith { c.str(it) }
        if (changes.isEmpty()) refuse("没有要修改的资料")
        changes.forEach { (key, raw) -> updateProfile(user, key, raw.trim()) }
        ok("修改成功", "info" to store.profile(user))
    }

    get("v3/my/up-info") { c ->
        val user = c.user()
        val driver = c.str("car_type")
        val km = c.int("km")
        val cityId = c.str("city_id")
        val isStudy = c.int("is_study")
        if (driver !in DRIVERS) refuse("请选择车型")
        if (km == null || km !in 1..4) refuse("请选择科目")
        if (seed.city(cityId) == null) refuse("请选择城市")
        if (isStudy == null || isStudy !in 0..1) refuse("学习状态无效")
        user.carType = driver
        user.km = km
        user.cityId = cityId
        user.isStudy = isStudy
        ok("保存成功", "info" to store.profile(user))
    }

    get("v1/notice/notices") { c ->
        val appId = c.int("app_id") ?: 1
        val list = seed.content.objects("notices").filter { it.i("app_id") == appId || it.i("app_id") == 0 }
            .sortedByDescending { it.s("created_at") }
            .map { it.pick("id", "title", "created_at", extra = mapOf("msg" to it.s("msg").take(40))) }
        mapOf("data" to list)
    }

    get("v1/notice/notice") { c ->
        val notice = seed.content.objects("notices").firstOrNull { it.s("id") == c.str("id") } ?: refuse("消息不存在", 404)
        mapOf("info" to notice.pick("id", "title", "created_at", "msg"))
    }

    // Claim forms, checked as UserRepository.submitClaim checks them; one claim per account.
    post("v3/stu/form") { c ->
        val user = c.user()
        val identity = c.str("ident_id").trim().uppercase()
        val name = c.str("name").trim()
        val date = c.str("ks_date").trim()
        if (!CLAIM_IDENTITY.matches(identity)) refuse("身份证号码格式有误，请重新输入")
        if (name.isBlank()) refuse("请输入真实姓名")
        if (!CLAIM_DATE.matches(date)) refuse("请选择考试日期")
        if (store.claims.containsKey(user.id)) refuse("您已提交过理赔资料，请等待审核", 409)
        store.claims[user.id] = JsonObject().apply {
            addProperty("ident_id", identity); addProperty("name", name); addProperty("ks_date", date)
            addProperty("created_at", now())
        }
        ok("提交成功，请等待审核")
    }

    // No activation code exists, so every code is refused.
    post("v3/my/active") { c ->
        c.user()
        if (c.str("code").isBlank()) refuse("请输入激活码")
        refuse("激活码无效或已被使用", 403)
    }

    get("v3/my/get-vip") { c ->
        c.user()
        refuse("暂无可领取的礼包", 403)
    }

    get("v3/my/order") { c ->
        val user = c.user()
        val (page, num) = c.paging()
        val orders = if (store.isPaid(user)) seed.content.objects("products") else emptyList()
        mapOf(
            "count" to orders.size,
            "list" to orders.page(page, num).map {
                // pay_time is the time of this request, not a stored payment time, so it changes
                // on every call, unlike a real order record, whose payment time stays fixed.
                it.pick("title", "logo", "km", "url", "type_id", "lesson_id", "field_id", extra = mapOf("pay_time" to now().toString()))
            },
        )
    }

    get("v3/my/auth-list") { c ->
        val user = c.user()
        if (store.isPaid(user)) seed.content.objects("products").filter { it.i("mod_id") > 0 }.map { mapOf("mod_id" to it.i("mod_id")) } else emptyList()
    }

    get("v3/product/buy-list") { c ->
        val user = c.user()
        val paid = if (store.isPaid(user)) 1 else 0
        mapOf(
            "is_k1_vip" to paid, "is_k2_vip" to paid, "is_k3_vip" to paid, "is_k4_vip" to paid,
            "list" to if (paid == 1) seed.content.objects("products").map { it.pick("lesson_id", "title") } else emptyList(),
        )
    }

    get("v3/product/pay-status") { c ->
        val user = c.user()
        val tradeNo = c.str("out_trade_no").trim()
        if (tradeNo.isBlank()) refuse("交易单号不能为空")
        // No payment channel exists here: an order is paid only for a user in paidUsers.
        mapOf(
            "pay_status" to if (store.isPaid(user)) "2" else "0",
            "total_fee" to "0.00",
            "created_at" to now().toString(),
            "order_sn" to tradeNo,
        )
    }

    get("v3/promo/status") { _ -> mapOf("eligible" to 0, "remain_seconds" to 0) }
}

private fun StubServer.updateProfile(user: User, key: String, value: String) {
    when (key) {
        "nickname" -> {
            if (value.isBlank()) refuse("请输入昵称")
            if (value.length > 20) refuse("昵称不能超过20个字")
            user.nickname = value
        }
        "gender" -> user.gender = value.toIntOrNull()?.takeIf { it in 0..2 } ?: refuse("性别参数无效")
        "city", "city_id" -> user.cityId = seed.city(value)?.s("id") ?: refuse("请选择城市")
        "school_id" -> user.schoolId = seed.school(value)?.s("id") ?: refuse("请选择驾校")
        "car_type" -> user.carType = value.takeIf { it in DRIVERS } ?: refuse("请选择车型")
        "km" -> user.km = value.removePrefix("k").toIntOrNull()?.takeIf { it in 1..4 } ?: refuse("请选择科目")
        else -> refuse("不支持修改该资料：$key")
    }
}
