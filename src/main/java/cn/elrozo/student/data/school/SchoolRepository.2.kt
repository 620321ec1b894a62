package cn.elrozo.student.data.school

import cn.elrozo.student.data.network.ApiException
import com.google.gson.JsonElement

/** 仅允许中国大陆 11 位手机号（1[3-9]+9 位） */
private val CHINA_MOBILE_REGEX = Regex("^1[3-9]\\d{9}$")

/** 去除号码中的所有空白字符 */
fun normalizeChinaMobile(raw: String): String = raw.replace(Regex("\\s+"), "")

/**
 * Whitespace is stripped before matching, so "138 0013 8000" is accepted as 13800138000.
 */
fun isValidChinaMobile(raw: String): Boolean = CHINA_MOBILE_REGEX.matches(normalizeChinaMobile(raw))

private fun SchoolArticleDto.toDomain(): SchoolArticle? {
    val id = id?.takeIf { it.isNotBlank() } ?: return null
    val title = title?.trim().orEmpty()
    if (title.isBlank()) return null
    return SchoolArticle(
        id = id,
        title = title,
        logoUrl = logo.orEmpty(),
    )
}

private fun SchoolDto.toDomain(): School? {
    val sid = id?.takeIf { it.isNotBlank() } ?: return null
    val sname = name?.trim().orEmpty()
    if (sname.isBlank()) return null

    val sinstr = instr?.trim().orEmpty()
    val slogo = logo.orEmpty()
    val saddr = address?.trim().orEmpty()

    val slat = lat?.toDoubleOrNull()
    val slon = lon?.toDoubleOrNull()

    // Anything except null or "0" counts as on, including "" and "false".
    val vipOn = is_vip != null && is_vip != "0"
    val zsOn = is_zs != null && is_zs != "0"
    // Missing, non-numeric or negative ranks all become 0.
    val rank = is_vip1?.toIntOrNull()?.coerceAtLeast(0) ?: 0

    // A price of 1.0 or less, such as "0" or "1", is treated as no package price.
    val pkgPrice = price?.toDoubleOrNull()?.takeIf { it > 1.0 }

    // The score is truncated, then clamped: "4.8" gives 4, "7" gives 5, and unparseable gives 0.
    val ratingStars = score?.toDoubleOrNull()?.toInt()?.coerceIn(0, 5) ?: 0

    val km = distance.toLocalizedDoubleOrNull()

    return School(
        id = sid,
        name = sname,
        instr = sinstr,
        logoUrl = slogo,
        address = saddr,
        lat = slat,
        lon = slon,
        isVip = vipOn,
        isZs = zsOn,
        vipRank = rank,
        packagePriceYuan = pkgPrice,
        ratingStars = ratingStars,
        distanceKm = km,
    )
}

private fun SchoolCoachDto.toDomain(): SchoolCoach? {
    val cid = id?.takeIf { it.isNotBlank() } ?: return null
    // Prefers realname, then nickname, then a fixed label, so the name is never blank.
    val cname = realname?.trim()?.takeIf { it.isNotBlank() }
        ?: nickname?.trim()?.takeIf { it.isNotBlank() }
        ?: "教练"
    return SchoolCoach(
        id = cid,
        name = cname,
        headPortrait = head_portrait.orEmpty(),
        teachAge = teach_age?.toIntOrNull()?.takeIf { it >= 0 },
        tags = tags.orEmpty().mapNotNull { it.title?.trim()?.takeIf { s -> s.isNotBlank() } },
    )
}

private fun SchoolProvinceDto.toDomain(): SchoolProvince? {
    val p = province ?: return null
    val pid = p.id?.takeIf { it.isNotBlank() } ?: return null
    val ptitle = p.title?.trim().orEmpty()
    if (ptitle.isBlank()) return null
    val slist = citys.orEmpty().mapNotNull { c ->
        val cid = c.id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val ptitleCity = c.title?.trim().orEmpty()
        if (ptitleCity.isBlank()) return@mapNotNull null
        SchoolCity(id = cid, name = ptitleCity)
    }
    // A province with no usable city is dropped entirely.
    if (slist.isEmpty()) return null
    return SchoolProvince(id = pid, name = ptitle, cities = slist)
}

private fun SchoolCoachRankDto.toDomain(): SchoolCoachRank? {
    val cid = id?.takeIf { it.isNotBlank() } ?: return null
    val name = nickname?.trim().orEmpty()
    if (name.isBlank()) return null
    return SchoolCoachRank(
        id = cid,
        name = name,
        headPortrait = head_portrait.orEmpty(),
        schoolId = school_id.orEmpty(),
        schoolName = school_name?.trim().orEmpty(),
        isRecommended = is_rem != null && is_rem != 0,
        ratingStars = score?.toDoubleOrNull()?.toInt()?.coerceIn(0, 5) ?: 0,
        teachAge = age?.toIntOrNull()?.takeIf { it >= 0 },
        distanceKm = distance.toLocalizedDoubleOrNull(),
        discountRatio = discount.toLocalizedDoubleOrNull()?.takeIf { it > 0.0 },
        tags = tags.orEmpty().mapNotNull { it.title?.trim()?.takeIf { title -> title.isNotBlank() } },
    )
}

private fun SchoolDriverDto.toDomain(): SchoolDriverType? {
    val did = id?.takeIf { it.isNotBlank() } ?: return null
    val dname = name?.trim().orEmpty()
    if (dname.isBlank()) return null
    return SchoolDriverType(id = did, name = dname)
}

private fun SchoolMapDto.toDomain(): NearbySchool? {
    val sid = id?.takeIf { it.isNotBlank() } ?: return null
    val sname = name?.trim().orEmpty()
    if (sname.isBlank()) return null
    // A missing or out-of-range coordinate drops the school, because a map point needs both.
    val slat = lat?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: return null
    val slon = lon?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: return null
    return NearbySchool(
        id = sid,
        name = sname,
        logoUrl = logo.orEmpty(),
        geo = GeoPoint(latitude = slat, longitude = slon),
    )
}

private fun SchoolBindingDto.toDomain(): SchoolBinding? {
    val bid = id?.takeIf { it.isNotBlank() } ?: return null
    val bname = name?.trim().orEmpty()
    if (bname.isBlank()) return null
    return SchoolBinding(id = bid, name = bname)
}

internal fun SchoolLeadSubmission.validate() {
    if (memberId.isBlank()) throw IllegalArgumentException("登录信息缺少用户 ID")
    if (!isValidChinaMobile(phone)) throw IllegalArgumentException("请输入正确的 11 位手机号码")
    if (driverTypeId.isBlank()) throw IllegalArgumentException("请选择驾照类型")
    // Required fields depend on the kind; common fields are checked first.
    when (kind) {
        SchoolLeadKind.FreeTrial,
        SchoolLeadKind.FindSchool,
        -> {
            if (name.isBlank()) throw IllegalArgumentException("请输入您的称呼")
            if (address.isBlank()) throw IllegalArgumentException("请输入学车地址")
        }
        SchoolLeadKind.StudyDemand ->
            if (studyTypeId == null) throw IllegalArgumentException("请选择您的身份")
    }
}

internal fun JsonElement.ensureLeadAccepted() = ensureAccepted("提交失败")

internal fun JsonElement.ensureAccepted(defaultMessage: String) {
    // A bare JSON false is rejected with code -1; any other non-object body passes.
    if (isJsonPrimitive && asJsonPrimitive.isBoolean && !asBoolean) {
        throw ApiException(-1, defaultMessage)
    }
    if (!isJsonObject) return
    val obj = asJsonObject
    // Status may arrive as a number or a string; an unreadable or non-numeric status counts as
    // absent.
    val status = obj.get("status")?.let { runCatching { it.asString.toIntOrNull() }.getOrNull() }
    // Only a numeric status other than 1 fails, so an object without a status is accepted.
    if (status != null && status != 1) {
        val msg = obj.get("msg")?.let { runCatching { it.asString }.getOrNull() }.orEmpty()
        val message = msg.ifBlank { defaultMessage }
        throw ApiException(status, message)
    }
}

/**
 * Thousands separators are removed, so "1,234.5" gives 1234.5; null or unparseable input gives
 * null.
 */
private fun String?.toLocalizedDoubleOrNull(): Double? =
    this?.replace(",", "")?.toDoubleOrNull()
