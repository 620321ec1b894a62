// Stands in for the backend's coach booking endpoints (BookingApi): coaches from the seed, bookings kept
// per user; one learner per coach and hour.
package cn.elrozo.student.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private const val BOOKED = 0
private const val CANCELLED = 3
private val SUBJECTS = mapOf(1 to "科目一", 2 to "科目二", 3 to "科目三", 4 to "科目四")
private val STATUS_TEXT = mapOf(BOOKED to "已预约", 2 to "已完成", CANCELLED to "已撤销")
internal val SUBMITTED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

internal fun StubServer.bookingRoutes() {
    // The coaches of the user's school, or every coach when no school is bound.
    get("v3/books/coachs") { c ->
        val user = c.user()
        val (page, num) = c.paging()
        val coaches = seed.coaches.filter { user.schoolId.isBlank() || it.s("school_id") == user.schoolId }
        mapOf("list" to coaches.page(page, num).map { coach ->
            val active = store.bookings.count { it.coachId == coach.s("id") && it.status == BOOKED }
            coach.pick("id", "nickname", "head_portrait", extra = mapOf("nums" to active.toString()))
        })
    }

    // One coach's day: the hours already booked, keyed by hour.
    get("v3/books/coach-list") { c ->
        c.user()
        val day = validDay(c.str("day"))
        val coach = seed.coach(c.str("id")) ?: refuse("教练不存在", 404)
        val hours = store.bookings.filter { it.coachId == coach.s("id") && it.day == day && it.status != CANCELLED }
            .groupBy { it.hour.toString() }
            .mapValues { (_, list) ->
                list.map { b ->
                    mapOf(
                        "nickname" to store.users[b.userId]?.nickname.orEmpty(),
                        "km_txt" to SUBJECTS[b.km], "msg" to b.msg, "status_txt" to STATUS_TEXT[b.status],
                    )
                }
            }
        mapOf("list" to hours)
    }

    post("v3/books/book") { c ->
        val user = c.user()
        val day = validDay(c.str("day"))
        val hour = c.int("hour")?.takeIf { it in 1..24 } ?: refuse("请选择预约时间")
        val coach = seed.coach(c.str("coach_id")) ?: refuse("教练信息为空")
        val km = c.int("km")?.takeIf { it in 1..4 } ?: refuse("请选择科目")
        val msg = c.str("msg").trim()
        if (msg.length > 20) refuse("留言不能超过20个字")
        if (LocalDate.parse(day, DateTimeFormatter.BASIC_ISO_DATE).isBefore(LocalDate.now())) refuse("不能预约过去的日期")
        val taken = store.bookings.firstOrNull { it.coachId == coach.s("id") && it.day == day && it.hour == hour && it.status == BOOKED }
        if (taken != null) refuse(if (taken.userId == user.id) "您已预约该时段" else "该时段已被预约", 409)
        val booking = Booking(store.nextId(), user.id, coach.s("id"), day, hour, km, msg, BOOKED, now())
        store.bookings += booking
        ok("预约成功", "id" to booking.id)
    }

    // The user's bookings, newest first.
    get("v3/books/stu-list") { c ->
        val user = c.user()
        val (page, num) = c.paging()
        val mine = store.bookings.filter { it.userId == user.id }.sortedByDescending { it.id.toLong() }
        mapOf("list" to mine.page(page, num).map { b ->
            val coach = seed.coach(b.coachId)
            mapOf(
                "id" to b.id, "head_portrait" to coach?.s("head_portrait"), "nickname" to coach?.s("nickname"),
                "status" to b.status.toString(), "status_txt" to STATUS_TEXT[b.status], "day" to b.day,
                "hour" to b.hour.toString(), "km_txt" to SUBJECTS[b.km], "msg" to b.msg, "created_at" to SUBMITTED.format(Instant.ofEpochSecond(b.createdAt)),
            )
        })
    }

    // Status 3 cancels one of the user's own active bookings; no other change is open to learners.
    post("v3/books/status") { c ->
        val user = c.user()
        val booking = store.bookings.firstOrNull { it.id == c.str("id") && it.userId == user.id } ?: refuse("约课记录不存在", 404)
        if (c.int("status") != CANCELLED) refuse("不支持的约课状态")
        if (booking.status != BOOKED) refuse("该约课${STATUS_TEXT[booking.status]}，不能撤销", 409)
        booking.status = CANCELLED
        ok("撤销成功")
    }
}

private fun validDay(day: String): String {
    if (!DAY.matches(day) || runCatching { LocalDate.parse(day, DateTimeFormatter.BASIC_ISO_DATE) }.isFailure) refuse("请选择预约日期")
    return day
}
