package cn.elrozo.student.data.booking

import cn.elrozo.student.data.network.ApiException
import cn.elrozo.student.data.session.SessionStore

/**
 * 约课仓库：对远端接口返回的约课数据进行规范化，并统一处理鉴权失败。
 */
class BookingRepository(
    private val api: BookingApi,
    private val sessionStore: SessionStore
) {
    /**
     * Pages are 1-based and pageSize must be 1 to 50. These checks run before the session check,
     * so bad arguments throw IllegalArgumentException even when logged out.
     */
    suspend fun bookings(page: Int, pageSize: Int = 10): BookingPage {
        require(page > 0)
        require(pageSize in 1..50)
        requireSession()
        val payload = api.bookings(page, pageSize).requireData()
        val items = payload.list.orEmpty().mapNotNull { it.toDomain() }
        return BookingPage(
            items = items,
            // 服务端没有返回总数时，用“当前页是否装满”推断是否还有下一页。
            hasMore = items.size == pageSize
        )
    }

    suspend fun coaches(page: Int, pageSize: Int = 10): BookingCoachPage {
        require(page > 0)
        require(pageSize in 1..50)
        requireSession()
        val payload = api.coaches(page, pageSize).requireData()
        val items = payload.list.orEmpty().mapNotNull { it.toDomain() }
        return BookingCoachPage(
            items = items,
            hasMore = items.size == pageSize
        )
    }

    suspend fun create(
        day: String,
        hour: Int,
        coachId: String,
        subject: Int,
        message: String
    ): String {
        // 预约提交前先在客户端做轻量校验。
        requireValidDay(day)
        require(hour in 1..24) { "请选择预约时间" }
        require(coachId.isNotBlank()) { "教练信息为空" }
        require(subject in 1..4) { "请选择科目" }
        // Surrounding spaces are trimmed before the 20-character check, and the trimmed text is
        // what gets sent.
        val normalizedMessage = message.trim()
        require(normalizedMessage.length <= 20) { "留言不能超过20个字" }
        requireSession()
        return api.create(
            BookingCreateRequest(day, hour, coachId, subject, normalizedMessage)
        ).acceptedMessage(
            "约课提交失败",
            "提交成功"
        )
    }

    suspend fun cancel(bookingId: String): String {
        // status=3 表示取消约课。
        require(bookingId.isNotBlank()) { "约课编号为空" }
        requireSession()
        return api.updateStatus(
            BookingStatusRequest(bookingId, 3)
        ).acceptedMessage(
            "撤销约课失败",
            "撤销成功"
        )
    }

    suspend fun schedule(coachId: String, day: String): Map<Int, List<BookingScheduleEntry>> {
        // 时间表读取与约课提交共用同一鉴权口径，这里先做统一会话校验。
        require(coachId.isNotBlank()) { "教练信息为空" }
        requireValidDay(day)
        requireSession()
        return api.schedule(day, coachId).requireData().list.toSchedule()
    }

    /**
     * 未登录时抛出 401 鉴权异常。
     */
    private suspend fun requireSession() {
        // With no session, this throws ApiException 401 before any request is made.
        sessionStore.current() ?: throw ApiException(401, "请先登录")
    }
}
