package cn.elrozo.student.data.knowledge

class KnowledgeRepository(private val api: KnowledgeApi) {
    /**
     * Pages count from 1. count arrives as text; a missing or non-numeric count gives total 0.
     */
    suspend fun flows(page: Int): KnowledgeFlowPage {
        val payload = api.flows(page = page, pageSize = PAGE_SIZE).requireData()
        return KnowledgeFlowPage(
            items = payload.list.orEmpty().mapNotNull { it.toDomain() },
            page = page,
            pageSize = PAGE_SIZE,
            total = payload.count?.trim()?.toIntOrNull() ?: 0,
        )
    }

    suspend fun news(subject: Int): List<KnowledgeNews> =
        api.news(subject = subject).requireData().list.orEmpty().mapNotNull { it.toDomain() }

    private companion object {
        const val PAGE_SIZE = 10
    }
}

/**
 * Entries without an id are dropped, since the lists are keyed by id; other missing text becomes "".
 */
private fun KnowledgeFlowDto.toDomain(): KnowledgeFlow? {
    val flowId = id.orEmpty()
    if (flowId.isBlank()) return null
    return KnowledgeFlow(
        id = flowId,
        coachId = member_id.orEmpty(),
        certificateUrl = path.orEmpty(),
        avatarUrl = head_portrait.orEmpty(),
        nickname = nickname.orEmpty(),
        about = about.orEmpty(),
    )
}

/**
 * publish_time holds epoch seconds as text; a missing or non-numeric value gives null.
 */
private fun KnowledgeNewsDto.toDomain(): KnowledgeNews? {
    val newsId = id.orEmpty()
    if (newsId.isBlank()) return null
    return KnowledgeNews(
        id = newsId,
        title = title.orEmpty(),
        publishedAtEpochSeconds = publish_time?.trim()?.toLongOrNull(),
        imageUrl = logo.orEmpty(),
        category = category_name.orEmpty(),
    )
}
