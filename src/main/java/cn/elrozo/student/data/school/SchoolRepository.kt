package cn.elrozo.student.data.school

import cn.elrozo.student.data.network.ApiException
import com.google.gson.JsonElement

class SchoolRepository(
    private val api: SchoolApi,
) {
    suspend fun articles(): List<SchoolArticle> =
        api.home().requireData().article.orEmpty().mapNotNull { it.toDomain() }

    suspend fun schools(
        cityId: String,
        sort: SchoolSort,
        page: Int,
        pageSize: Int = DEFAULT_PAGE_SIZE,
        location: GeoPoint? = null,
    ): SchoolPage {
        // Pages are 1-based. A page of 0 or below throws IllegalArgumentException before any
        // request is made.
        require(page > 0)
        // Without a location both coordinates are sent as 0.0, which is why distances are cleared
        // below.
        val rows = api.schools(
            latitude = location?.latitude ?: 0.0,
            longitude = location?.longitude ?: 0.0,
            cityId = cityId,
            sort = sort.apiValue,
            page = page,
            pageSize = pageSize,
        ).requireData()
        val schools = rows.mapNotNull { it.toDomain() }
            // Without a known location the server-side distance is meaningless.
            .map { if (location == null) it.copy(distanceKm = null) else it }
        // hasMore counts the raw rows, not the mapped items. With pageSize 10, a reply of 10 rows
        // with 2 invalid gives 8 items and hasMore still true. A final page of 7 rows ends paging.
        return SchoolPage(items = schools, hasMore = rows.size >= pageSize)
    }

    suspend fun detail(schoolId: String): SchoolDetail {
        // Coordinates are fixed at 0.0 whatever the user's position.
        val detail = api.detail(schoolId, latitude = 0.0, longitude = 0.0).requireData()
        // A missing info block, or one without an id or with a blank name, raises ApiException
        // with code -1 instead of returning a partial detail.
        val school = detail.info?.toDomain() ?: throw ApiException(-1, "驾校详情为空")
        // Counts are parsed from strings, and missing or non-numeric values become 0. Coaches
        // without an id are dropped.
        return SchoolDetail(
            school = school,
            coaches = detail.coach?.list.orEmpty().mapNotNull { it.toDomain() },
            coachCount = detail.coach?.count?.toIntOrNull() ?: 0,
            studentCount = detail.st_count?.toIntOrNull() ?: 0,
        )
    }

    suspend fun cities(): List<SchoolProvince> {
        val envelope = api.cities().requireData()
        // The envelope carries its own status. A null status is accepted. Any value other than 1
        // fails with the server message, or with the fallback text when that message is blank.
        if (envelope.status != null && envelope.status != 1) {
            throw ApiException(
                code = envelope.status,
                message = envelope.msg.orEmpty().ifBlank { "城市列表加载失败" },
            )
        }
        // Provinces come from a map's values, so the order is set by sorting on id. The ids are
        // strings, so the sort is lexicographic and "10" comes before "9".
        return envelope.data.orEmpty().values.mapNotNull { it.toDomain() }.sortedBy { it.id }
    }

    suspend fun coachRank(
        cityId: String,
        location: GeoPoint,
        page: Int,
        pageSize: Int = DEFAULT_PAGE_SIZE,
    ): SchoolCoachRankPage {
        // This uses the same 1-based page rule and raw-row hasMore logic as schools.
        require(page > 0)
        val rows = api.coachRank(location.latitude, location.longitude, cityId, page, pageSize)
            .requireData()
        val coaches = rows.mapNotNull { it.toDomain() }
        return SchoolCoachRankPage(items = coaches, hasMore = rows.size >= pageSize)
    }

    suspend fun drivers(): List<SchoolDriverType> =
        api.drivers().requireData().mapNotNull { it.toDomain() }

    suspend fun nearbySchools(cityId: String, location: GeoPoint): List<NearbySchool> =
        api.nearbySchools(location.latitude, location.longitude, cityId)
            .requireData()
            .mapNotNull { it.toDomain() }

    suspend fun bindingSchools(cityId: String): List<SchoolBinding> {
        // A blank city id fails early with an IllegalArgumentException that carries a user-facing
        // message.
        require(cityId.isNotBlank()) { "请选择城市" }
        return api.bindingSchools(cityId).requireData().mapNotNull { it.toDomain() }
    }

    suspend fun bindSchool(schoolId: String) {
        require(schoolId.isNotBlank()) { "请选择驾校" }
        // The reply body is still checked after requireData, so a false or non-1 status payload
        // raises ApiException.
        api.bindSchool(
            SchoolBindingRequestDto(schoolId = schoolId),
        ).requireData().ensureAccepted(
            defaultMessage = "绑定驾校失败",
        )
    }

    suspend fun submitLead(submission: SchoolLeadSubmission) {
        // validate throws before any network call. The DTO then trims the optional text fields,
        // sends null for blank ones and strips whitespace from the phone, so "138 0013 8000" is
        // sent as "13800138000".
        submission.validate()
        api.submitForm(
            SchoolLeadRequestDto(
                name = submission.name.trim().takeIf { it.isNotBlank() },
                phone = normalizeChinaMobile(submission.phone),
                address = submission.address.trim().takeIf { it.isNotBlank() },
                city = submission.city.trim().takeIf { it.isNotBlank() },
                driverType = submission.driverTypeId.takeIf { it.isNotBlank() },
                studyType = submission.studyTypeId,
                formType = submission.kind.formType,
                memberId = submission.memberId,
                lon = submission.location.longitude,
                lat = submission.location.latitude,
            ),
        ).requireData().ensureLeadAccepted()
    }

    private companion object {
        const val DEFAULT_PAGE_SIZE = 10
    }
}

/** 仅允许中国大陆 11 位手机号（1[3-9]+9 位） */
private val CHINA_MOBILE_REGEX = Regex("^1[3-9]\\d{9}$")

/** 去除号码中的所有空白字符 */
fun normalizeChinaMobile(raw: String): String = raw.replace(Regex("\\s+"), "")

/**
 * Whitespace is stripped before matching, so "139 1234 5678" passes. "12912345678" fails on its
 * second digit.
 */
fun isValidChinaMobile(raw: String): Boolean = CHINA_MOBILE_REGEX.matches(normalizeChinaMobile(raw))

private fun SchoolArticleDto.toDomain(): SchoolArticle? {
    // Rows without an id or with a blank title are dropped, and a missing logo becomes an empty
    // URL.
    val id = id?.takeIf { it.isNotBlank() } ?: return null
    val title = title?.trim().orEmpty()
    if (title.isBlank()) return null
    return SchoolArticle(
        id = id,
        title = title,
        imageUrl = logo.orEmpty(),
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

    // These flags arrive as strings. Any non-null value other than "0", such as "1" or "2", turns
    // the flag on.
    val vipOn = is_vip != null && is_vip != "0"
    val zsOn = is_zs != null && is_zs != "0"
    // Missing, non-numeric or negative values all become 0.
    val years = is_vip1?.toIntOrNull()?.coerceAtLeast(0) ?: 0

    // Prices that cannot be parsed, or that are 1.0 or below, become null. "0.01" yields null,
    // while "3200" yields 3200.0.
    val pkgPrice = price?.toDoubleOrNull()?.takeIf { it > 1.0 }

    // The score is truncated, then clamped: "4.8" gives 4, "7" gives 5 and "-1" gives 0.
    val ratingStars = score?.toDoubleOrNull()?.toInt()?.coerceIn(0, 5) ?: 0

    // The distance may contain thousands separators, so "1,234.5" parses as 1234.5.
    val km = distance.toLocalizedDoubleOrNull()

    return School(
        id = sid,
        name = sname,
        description = sinstr,
        imageUrl = slogo,
        address = saddr,
        latitude = slat,
        longitude = slon,
        vip = vipOn,
        certified = zsOn,
        years = years,
        price = pkgPrice,
        score = ratingStars,
        distanceKm = km,
    )
}

private fun SchoolCoachDto.toDomain(): SchoolCoach? {
    val cid = id?.takeIf { it.isNotBlank() } ?: return null
    // The name falls back from realname to nickname to a fixed label, so a coach is never dropped
    // for lacking a name.
    val cname = realname?.trim()?.takeIf { it.isNotBlank() }
        ?: nickname?.trim()?.takeIf { it.isNotBlank() }
        ?: "教练"
    return SchoolCoach(
        id = cid,
        name = cname,
        avatarUrl = head_portrait.orEmpty(),
        teachingYears = teach_age?.toIntOrNull()?.takeIf { it >= 0 },
        tags = tags.orEmpty().mapNotNull { it.title?.trim()?.takeIf { s -> s.isNotBlank() } },
    )
}

private fun SchoolProvinceDto.toDomain(): SchoolProvince? {
    val p = province ?: return null
    val pid = p.id?.takeIf { it.isNotBlank() } ?: return null
    val ptitle = p.title?.trim().orEmpty()
    if (ptitle.isBlank()) return null
    // Each city with a blank id or name is skipped on its own.
    val slist = citys.orEmpty().mapNotNull { c ->
        val cid = c.id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val cityName = c.title?.trim().orEmpty()
        if (cityName.isBlank()) return@mapNotNull null
        SchoolCity(id = cid, name = cityName)
    }
    // A province whose cities all fail the checks is dropped entirely.
    if (slist.isEmpty()) return null
    return SchoolProvince(id = pid, name = ptitle, cities = slist)
}

/**
 * Unlike coaches, ranked coaches have no name fallback: a blank nickname drops the row.
 */
private fun SchoolCoachRankDto.toDomain(): SchoolCoachRank? {
    val cid = id?.takeIf { it.isNotBlank() } ?: return null
    val name = nickname?.trim().orEmpty()
    if (name.isBlank()) return null
    return SchoolCoachRank(
        id = cid,
        name = name,
        avatarUrl = head_portrait.orEmpty(),
        schoolId = school_id.orEmpty(),
        schoolName = school_name?.trim().orEmpty(),
        recommended = is_rem != null && is_rem != 0,
        score = score?.toDoubleOrNull()?.toInt()?.coerceIn(0, 5) ?: 0,
        teachingYears = age?.toIntOrNull()?.takeIf { it >= 0 },
        distanceKm = distance.toLocalizedDoubleOrNull(),
        discount = discount.toLocalizedDoubleOrNull()?.takeIf { it > 0.0 },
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
    // A row whose latitude or longitude is missing, unparsable or out of range is dropped. A lat
    // of "95" removes the row.
    val slat = lat?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: return null
    val slon = lon?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: return null
    return NearbySchool(
        id = sid,
        name = sname,
        logoUrl = logo.orEmpty(),
        location = GeoPoint(latitude = slat, longitude = slon),
    )
}

private fun SchoolBindingDto.toDomain(): SchoolBinding? {
    val bid = id?.takeIf { it.isNotBlank() } ?: return null
    val bname = name?.trim().orEmpty()
    if (bname.isBlank()) return null
    return SchoolBinding(id = bid, name = bname)
}

internal fun SchoolLeadSubmission.validate() {
    // The checks run in order and stop at the first failure. The memberId, phone and driver type
    // checks apply to every kind.
    if (memberId.isBlank()) throw IllegalArgumentException("登录信息缺少用户 ID")
    if (!isValidChinaMobile(phone)) throw IllegalArgumentException("请输入正确的 11 位手机号码")
    if (driverTypeId.isBlank()) throw IllegalArgumentException("请选择驾照类型")
    // FreeTrial and FindSchool require a name and an address, while StudyDemand only requires
    // studyTypeId.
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
    // A bare false is rejected with code -1. A bare true or any other primitive passes.
    if (isJsonPrimitive && asJsonPrimitive.isBoolean && !asBoolean) {
        throw ApiException(-1, defaultMessage)
    }
    // Arrays, nulls and other non-object replies are accepted as they are.
    if (!isJsonObject) return
    val obj = asJsonObject
    // status may be a number or a numeric string. A failed read or non-numeric text leaves it
    // null, which is accepted. {"status":"0","msg":""} throws ApiException(0, defaultMessage).
    val status = obj.get("status")?.let { runCatching { it.asString.toIntOrNull() }.getOrNull() }
    if (status != null && status != 1) {
        val msg = obj.get("msg")?.let { runCatching { it.asString }.getOrNull() }.orEmpty()
        val message = msg.ifBlank { defaultMessage }
        throw ApiException(status, message)
    }
}

/**
 * Only commas are removed. A null input returns null, and any other unparsable text also yields
 * null.
 */
private fun String?.toLocalizedDoubleOrNull(): Double? =
    this?.replace(",", "")?.toDoubleOrNull()
