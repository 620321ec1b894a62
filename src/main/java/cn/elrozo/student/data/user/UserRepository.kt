/*
 * Wraps the user API calls for profile edits, activation, orders, notices, claims, gifts and
 * stats. Public methods check their arguments with require, whose message is meant for the user,
 * and then need a stored session before they reach the network. Replies are unwrapped by
 * requireData. Write calls are also checked by requireAccepted, which throws ApiException unless
 * status is 1. Profile and study edits then merge the changed fields into the stored session. DTOs
 * are mapped to domain objects, and records that lack a title or id are dropped.
 */
package cn.elrozo.student.data.user

import cn.elrozo.student.data.network.ApiException
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.data.session.SessionStore
import cn.elrozo.student.data.session.withUserValues
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Accepts 15 digits, or 17 digits followed by a digit or X. The input is uppercased before
 * matching, so a lowercase x also passes.
 */
private val CLAIM_IDENTITY_REGEX = Regex("""^(?:\d{15}|\d{17}[0-9X])$""")

/**
 * Checks only the shape of the date, so 2024-13-40 still matches.
 */
private val CLAIM_DATE_REGEX = Regex("""^\d{4}-\d{2}-\d{2}$""")

// A response is accepted only when its "status" field is 1.
private fun JsonElement.requireAccepted(defaultMessage: String): JsonObject {
    val obj = takeIf { it.isJsonObject }?.asJsonObject
        ?: throw ApiException(-1, defaultMessage)
    // A missing, non-primitive or non-numeric status becomes null and is rejected with code -1.
    val status = obj["status"]?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }
    if (status != 1) {
        throw ApiException(status ?: -1, obj.message().ifBlank { defaultMessage })
    }
    return obj
}

/**
 * Returns the first non-blank value of msg, then of message, or an empty string when neither has
 * one.
 */
private fun JsonObject.message(): String =
    sequenceOf("msg", "message")
        .mapNotNull { key -> get(key)?.takeIf { it.isJsonPrimitive }?.runCatching { asString }?.getOrNull() }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()

private fun UserOrderDto.toDomain(): UserOrder? {
    // Orders with a blank or missing title are dropped by the caller's mapNotNull. A pay or expiry
    // time that is not numeric becomes null.
    val safeTitle = title?.trim().orEmpty().takeIf { it.isNotBlank() } ?: return null
    return UserOrder(
        safeTitle,
        pay_time?.toLongOrNull(),
        exp_time?.toLongOrNull(),
        logo.orEmpty(),
        km.orEmpty(),
        url.orEmpty(),
        type_id.orEmpty(),
        lesson_id.orEmpty(),
        field_id.orEmpty(),
    )
}

private fun StudentNoticeDto.toSummary(): StudentNotice? {
    // A notice without a non-blank id is dropped.
    val safeId = id?.takeIf { it.isNotBlank() } ?: return null
    return StudentNotice(
        id = safeId,
        title = title?.trim().orEmpty().ifBlank { "系统通知" },
        createdAt = created_at.orEmpty(),
        html = msg.orEmpty(),
    )
}

/**
 * Produces the same fields as toSummary, because html is set from msg in both.
 */
private fun StudentNoticeDto.toDetail(): StudentNotice? = toSummary()?.copy(html = msg.orEmpty())

class UserRepository(
    private val api: UserApi,
    private val sessionStore: SessionStore
) {
    suspend fun updateNickname(nickname: String) {
        val trimmed = nickname.trim()
        require(trimmed.isNotBlank()) { "请输入昵称" }
        updateProfile(
            metric = "nickname",
            value = JsonPrimitive(trimmed),
            localValues = mapOf("nickname" to trimmed)
        )
    }

    suspend fun updateGender(gender: Int) {
        require(gender in 0..2) { "性别参数无效" }
        updateProfile(
            metric = "gender",
            value = JsonPrimitive(gender),
            localValues = mapOf("gender" to gender.toString())
        )
    }

    suspend fun updateCity(cityId: String, cityName: String) {
        require(cityId.isNotBlank() && cityName.isNotBlank()) { "请选择城市" }
        updateProfile(
            metric = "city",
            value = cityId.toLongOrNull()?.let(::JsonPrimitive) ?: JsonPrimitive(cityId),
            localValues = mapOf("city" to cityId, "city_name" to cityName)
        )
    }

    suspend fun activate(code: String): String {
        val trimmed = code.trim()
        require(trimmed.isNotBlank()) { "请输入激活码" }
        // Called only for its exception: with no session, it fails with 401 before any request is
        // made.
        currentSession()

        val envelope = api.activate(ActivationRequest(trimmed))
        // Prefer the payload message, then the envelope's message fields
        val message = envelope.requireData().requireAccepted("激活失败").message()
            .ifBlank { envelope.message.orEmpty() }
            .ifBlank { envelope.msg.orEmpty() }
        return message.ifBlank { "激活成功" }
    }

    suspend fun updateStudyProfile(
        driver: String,
        subject: String,
        cityId: String,
        isStudying: Boolean
    ) {
        require(driver in setOf("a", "b", "c", "e")) { "请选择车型" }
        // Both "k3" and "3" give 3. A subject that is not numeric gives null, which fails the
        // range check that follows.
        val kilometers = subject.removePrefix("k").toIntOrNull()
        require(kilometers in 1..4) { "请选择科目" }
        require(cityId.isNotBlank()) { "请选择城市" }

        val session = currentSession()
        val data = api.updateStudyProfile(
            driver = driver,
            subject = kilometers!!,
            cityId = cityId,
            isStudying = if (isStudying) 1 else 0
        ).requireData()
        // A rejected reply throws here, before the save, so the stored session is left unchanged.
        data.requireAccepted("学习信息保存失败")

        sessionStore.save(
            session.withUserValues(
                mapOf(
                    "car_type" to driver,
                    "km" to kilometers.toString(),
                    "is_study" to if (isStudying) "1" else "0"
                )
            )
        )
    }

    suspend fun orders(page: Int, pageSize: Int = 10): UserOrderPage {
        require(page > 0)
        require(pageSize in 1..50)
        currentSession()

        val result = api.orders(page = page, pageSize = pageSize)
            .requireData()
        val orders = result.list.orEmpty().mapNotNull { it.toDomain() }
        // The total is never smaller than the number of orders kept, so a count of 3 with 5 parsed
        // orders gives 5. A missing count falls back to the number of orders kept.
        val total = result.count?.coerceAtLeast(orders.size) ?: orders.size
        return UserOrderPage(orders, page, pageSize, total)
    }

    suspend fun messages(): List<StudentNotice> {
        currentSession()
        return api.messages(appId = 1)
            .requireData()
            .data
            .orEmpty()
            .mapNotNull { it.toSummary() }
    }

    suspend fun message(id: String): StudentNotice {
        require(id.isNotBlank()) { "消息 ID 不能为空" }
        currentSession()
        // A missing info object, or one whose id is blank, ends in the same "empty message"
        // ApiException.
        return api.message(id)
            .requireData()
            .info
            ?.let { it.toDetail() }
            ?: throw ApiException(-1, "消息内容为空")
    }

    suspend fun submitClaim(
        identityNumber: String,
        realName: String,
        examDate: String
    ): String {
        // Uppercasing lets a trailing lowercase x match the identity pattern.
        val normalizedIdentity = identityNumber.trim().uppercase()
        val normalizedName = realName.trim()
        val normalizedDate = examDate.trim()
        require(CLAIM_IDENTITY_REGEX.matches(normalizedIdentity)) {
            "身份证号码格式有误，请重新输入"
        }
        require(normalizedName.isNotBlank()) { "请输入真实姓名" }
        require(CLAIM_DATE_REGEX.matches(normalizedDate)) { "请选择考试日期" }
        currentSession()

        val envelope = api.submitClaim(
            ClaimSubmissionRequest(
                ident_id = normalizedIdentity,
                name = normalizedName,
                ks_date = normalizedDate
            )
        )
        // The reply text is chosen from the payload's msg or message, then the envelope's message,
        // then its msg, and finally a fixed success text.
        return envelope.requireData().requireAccepted("理赔资料提交失败").message()
            .ifBlank { envelope.message.orEmpty() }
            .ifBlank { envelope.msg.orEmpty() }
            .ifBlank { "提交成功" }
    }

    suspend fun receiveGift(): String {
        currentSession()
        val envelope = api.receiveGift()
        return envelope.requireData().requireAccepted("礼包领取失败").message()
            .ifBlank { envelope.message.orEmpty() }
            .ifBlank { envelope.msg.orEmpty() }
            .ifBlank { "礼包领取成功" }
    }

    suspend fun profileStats(subject: String, driver: String): RemoteProfileStats {
        require(subject == "k1" || subject == "k4") {
            "个人中心统计只支持科目一或科目四"
        }
        require(driver in setOf("a", "b", "c", "e")) { "车型参数无效" }
        currentSession()

        // Missing figures become zero, and negative ones are raised to zero.
        val stats = api.profileStats(subject = subject, driver = driver).requireData()
        return RemoteProfileStats(
            examAverage = (stats.scores?.span ?: 0.0).coerceAtLeast(0.0),
            examCount = (stats.scores?.count ?: 0).coerceAtLeast(0),
            errorCount = (stats.err ?: 0).coerceAtLeast(0),
            favoriteCount = (stats.collection ?: 0).coerceAtLeast(0)
        )
    }

    private suspend fun updateProfile(
        metric: String,
        value: JsonElement,
        localValues: Map<String, String>
    ) {
        // The session is read before the request, and the accepted values are merged into that
        // snapshot. The save happens only after requireAccepted passes.
        val session = currentSession()
        val data = api.updateProfile(ProfileUpdateRequest(metric, value))
            .requireData()
        data.requireAccepted("修改失败")
        sessionStore.save(session.withUserValues(localValues))
    }

    private suspend fun currentSession(): AuthSession {
        // A missing session becomes ApiException 401. The public methods call this to enforce
        // login.
        return sessionStore.current() ?: throw ApiException(401, "请先登录")
    }

}
