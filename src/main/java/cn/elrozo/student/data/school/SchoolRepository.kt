package cn.elrozo.student.data.school

import cn.elrozo.student.data.network.ApiException

class SchoolRepository(
    private val api: SchoolApi,
) {
    /**
     * Articles that fail to map are skipped, so one bad entry does not fail the list.
     */
    suspend fun articles(): List<SchoolArticle> =
        api.home().requireData().article.orEmpty().mapNotNull { it.toDomain() }

    suspend fun schools(
        cityId: String,
        sort: SchoolSort,
        page: Int,
        pageSize: Int = DEFAULT_PAGE_SIZE,
        location: GeoPoint? = null,
    ): SchoolPage {
        // Pages are 1-based; page 0 or below throws IllegalArgumentException before any request.
        require(page > 0)
        // With no location, 0.0/0.0 is sent as coordinates, which is why distances are cleared
        // below.
        val schools = api.schools(
            lat = location?.latitude ?: 0.0,
            lng = location?.longitude ?: 0.0,
            cityId = cityId,
            sort = sort.apiValue,
            page = page,
            pageSize = pageSize,
        ).requireData()
            .mapNotNull { it.toDomain() }
            // Without a known location the server-side distance is meaningless.
            .map { if (location == null) it.copy(distanceKm = null) else it }
        // hasMore is guessed from a full page, so with pageSize 10 and exactly 20 results, page 3
        // is still requested and comes back empty.
        return SchoolPage(schools = schools, hasMore = schools.size >= pageSize)
    }

    suspend fun detail(schoolId: String): SchoolDetail {
        val detail = api.detail(schoolId, lat = 0.0, lng = 0.0).requireData()
        // A missing or unmappable info block fails the whole call with code -1, unlike list items,
        // which are just dropped.
        val school = detail.info?.toDomain() ?: throw ApiException(-1, "驾校详情为空")
        // Counts arrive as strings; absent or non-numeric values become 0.
        return SchoolDetail(
            school = school,
            coaches = detail.coach?.list.orEmpty().mapNotNull { it.toDomain() },
            coachCount = detail.coach?.count?.toIntOrNull() ?: 0,
            followCount = detail.st_count?.toIntOrNull() ?: 0,
        )
    }

    suspend fun cities(): List<SchoolProvince> {
        val envelope = api.cities().requireData()
        // A missing status counts as success; only an explicit value other than 1 fails, using the
        // server message when it is not blank.
        if (envelope.status != null && envelope.status != 1) {
            throw ApiException(
                code = envelope.status,
                message = envelope.msg.orEmpty().ifBlank { "城市列表加载失败" },
            )
        }
        return envelope.data.orEmpty().values.mapNotNull { it.toDomain() }.sortedBy { it.id }
    }

    suspend fun coachRank(
        cityId: String,
        location: GeoPoint,
        page: Int,
        pageSize: Int = DEFAULT_PAGE_SIZE,
    ): SchoolCoachRankPage {
        require(page > 0)
        val coaches = api.coachRank(location.latitude, location.longitude, cityId, page, pageSize)
            .requireData()
            .mapNotNull { it.toDomain() }
        return SchoolCoachRankPage(coaches = coaches, hasMore = coaches.size >= pageSize)
    }

    suspend fun drivers(): List<SchoolDriverType> =
        api.drivers().requireData().mapNotNull { it.toDomain() }

    suspend fun nearbySchools(cityId: String, location: GeoPoint): List<NearbySchool> =
        api.nearbySchools(location.latitude, location.longitude, cityId)
            .requireData()
            .mapNotNull { it.toDomain() }

    suspend fun bindingSchools(cityId: String): List<SchoolBinding> {
        require(cityId.isNotBlank()) { "请选择城市" }
        return api.bindingSchools(cityId).requireData().mapNotNull { it.toDomain() }
    }

    suspend fun bindSchool(schoolId: String) {
        require(schoolId.isNotBlank()) { "请选择驾校" }
        ensureAccepted(
            data = api.bindSchool(
                SchoolBindingRequestDto(schoolId = schoolId),
            ).requireData(),
            defaultMessage = "绑定驾校失败",
        )
    }

    suspend fun submitLead(submission: SchoolLeadSubmission) {
        // Validation runs first so invalid input never reaches the server.
        validate(submission)
        ensureLeadAccepted(
            api.submitForm(
                SchoolLeadRequestDto(
                    headshot = submission.name.trim().takeIf { it.isNotBlank() },
                    telephone = normalizeChinaMobile(submission.phone),
                    address = submission.address.trim().takeIf { it.isNotBlank() },
                    city = submission.city.trim().takeIf { it.isNotBlank() },
                    type = submission.driverTypeId.takeIf { it.isNotBlank() },
                    isOut = submission.studyTypeId,
                    classify = submission.kind.formType,
                    genre = submission.memberId,
                    lng = submission.location.longitude,
                    lat = submission.location.latitude,
                ),
            ).requireData(),
        )
    }

    private companion object {
        const val DEFAULT_PAGE_SIZE = 10
    }
}
