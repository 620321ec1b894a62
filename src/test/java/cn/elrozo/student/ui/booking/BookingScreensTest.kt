/*
 * Checks the booking list, the coach page with its booking dialog, and the coach schedule against
 * the stub server through the container's booking repository. Most tests log in the stub learner
 * and seed bookings through the same repository before composing, then compare the screen with
 * what the repository reads back. Days are passed as yyyyMMdd strings from TODAY and TOMORROW, and
 * fillSlot fills the coach page's dialog for today. The last test covers all three screens while
 * logged out.
 */
package cn.elrozo.student.ui.booking

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitForText
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The booking screens with the container's BookingRepository, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class BookingScreensTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so every use reads the container's current repository.
     */
    private val bookings get() = stub.container.bookingRepository

    private fun login() = runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }

    @Test
    fun myBookingsLoadMoreAndCancelOne() {
        login()
        // Eleven bookings: one more than the repository's page of 10. The server lists newest first.
        runBlocking { (1..11).forEach { bookings.create(TOMORROW, it, COACH, 2, "第${it}次") } }
        compose.setContent { StudentTheme { BookingListScreen(repository = bookings, onBack = {}, onChooseCoach = {}) } }

        // The newest booking's note appears once the first page has loaded.
        compose.waitForText("留言 第11次")
        // Scrolls until the load-more row is in view, since it sits below the first ten rows.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多"))
        compose.onNodeWithText("加载更多").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("留言 第1次"))
        // The oldest booking arrives only with the second page.
        compose.onNodeWithText("留言 第1次").assertExists()

        // The newest (第11次) is the first row; cancel it.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("留言 第11次"))
        // onFirst relies on that row being the topmost one with a cancel button.
        compose.onAllNodesWithText("撤销").onFirst().performClick()
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("撤销成功")
        compose.waitForText("已撤销")
        val held = runBlocking { bookings.bookings(1).items.first() }
        // Read back from page 1, the newest booking is still listed, now with status 3.
        assertEquals("第11次" to 3, held.message to held.status)
    }

    @Test
    fun pickACoachAndBookWithANoteCutTo20() {
        login()
        var booked = false
        compose.setContent { StudentTheme { BookingCoachScreen(repository = bookings, onBack = {}, onOpenSchedule = {}, onBooked = { booked = true }) } }

        compose.waitForText("王教练")
        // Opens the dialog for the first coach listed.
        compose.onAllNodesWithText("点击预约").onFirst().performClick()
        compose.fillSlot(hour = "10", note = NOTE_LONG)
        // The note field keeps only the first 20 characters of the longer text.
        compose.onNodeWithText(NOTE_LONG.take(20)).assertExists()
        compose.onNodeWithText("提交").performClick()

        // A plain flag isn't compose state: idle the main looper while waiting, so the answer is handled.
        compose.waitUntil(timeoutMillis = 5_000) { compose.waitForIdle(); booked }
        val held = runBlocking { bookings.bookings(1).items.single() }
        // The day comes back as TODAY, the hour as typed, the subject as the one picked by the 2
        // button, and the note cut to 20.
        assertEquals(listOf(TODAY, "10", "科目二", NOTE_LONG.take(20)), listOf(held.day, held.hour.toString(), held.subjectText, held.message))
    }

    @Test
    fun bookingRefusesAMissingDayATakenSlotAndALongNote() {
        login()
        // Pre-books today at 10, so the dialog's later attempt at the same hour collides.
        runBlocking { bookings.create(TODAY, 10, COACH, 1, "") }
        var booked = false
        compose.setContent { StudentTheme { BookingCoachScreen(repository = bookings, onBack = {}, onOpenSchedule = {}, onBooked = { booked = true }) } }
        compose.waitForText("王教练")
        compose.onAllNodesWithText("点击预约").onFirst().performClick()

        // No day chosen: refused before any request.
        compose.onNodeWithText("提交").performClick()
        compose.waitForText("请选择预约日期")
        // The slot is already this learner's: the server refuses it.
        compose.fillSlot(hour = "10", note = "")
        compose.onNodeWithText("提交").performClick()
        compose.waitForText("您已预约该时段")
        // Neither refusal called onBooked.
        assertFalse(booked)

        // The field cuts at 20, so only the repository can be given a longer note (after trim).
        val refused = runCatching { runBlocking { bookings.create(TODAY, 11, COACH, 2, " ${NOTE_LONG.take(21)} ") } }.exceptionOrNull()
        // The padding is trimmed first, so it is the 21 characters that break the limit.
        assertEquals("留言不能超过20个字", refused?.message)
        // Only the pre-booking is stored.
        assertEquals(1, runBlocking { bookings.bookings(1).items.size })
    }

    @Test
    fun coachScheduleShowsTheBookedHoursOfTheChosenDay() {
        login()
        // One booking on each day with different hours, subjects and notes, so each day's view can
        // be told apart.
        runBlocking {
            bookings.create(TODAY, 2, COACH, 2, "倒车入库")
            bookings.create(TOMORROW, 3, COACH, 3, "路考")
        }
        compose.setContent { StudentTheme { BookingScheduleScreen(repository = bookings, coachId = COACH, onBack = {}) } }

        compose.waitForText("小林 | 科目二")
        // Tomorrow's booking is not in today's view.
        compose.onNodeWithText("路考").assertDoesNotExist()
        compose.onNodeWithText("上午2点").performClick()
        // Tapping the booked hour opens a dialog that marks it as taken.
        compose.onNodeWithText("已预约").assertExists()
        compose.onNodeWithText("确定").performClick()

        // The day strip shows each day's number under its weekday; the strip comes before the grid.
        compose.onAllNodesWithText(LocalDate.now().plusDays(1).dayOfMonth.toString()).onFirst().performClick()
        compose.waitForText("小林 | 科目三")
        compose.onNodeWithText("路考").assertExists()
        compose.onNodeWithText("倒车入库").assertDoesNotExist()
    }

    @Test
    fun loggedOutScreensShowTheLoginError() {
        // Which screen to show; as Compose state, changing it swaps the composed screen.
        var screen by mutableIntStateOf(0)
        compose.setContent {
            StudentTheme {
                when (screen) {
                    0 -> BookingListScreen(repository = bookings, onBack = {}, onChooseCoach = {})
                    1 -> BookingCoachScreen(repository = bookings, onBack = {}, onOpenSchedule = {}, onBooked = {})
                    else -> BookingScheduleScreen(repository = bookings, coachId = COACH, onBack = {})
                }
            }
        }
        // Each index pairs a screen with the label of its retry button; this test never logs in.
        listOf("重试", "重新加载", "重试").forEachIndexed { index, retry ->
            screen = index
            compose.waitForText("请先登录")
            compose.onNodeWithText(retry).assertExists()
        }
    }

    private companion object {
        const val COACH = "501"
        const val NOTE_LONG = "倒车入库和侧方停车都要多练几遍，坡道起步也请教练重点看看"
        /**
         * yyyyMMdd strings, the form that create takes and that day reads back as.
         */
        val TODAY: String = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
        val TOMORROW: String = LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)
    }
}

/** The coach page's booking dialog: today, the given hour, 科目二 and an optional note. */
internal fun ComposeTestRule.fillSlot(hour: String, note: String) {
    // Confirming the date picker as it opens picks today, which the next check sees in ISO
    // yyyy-MM-dd form.
    onNodeWithText("选择日期").performClick()
    onNodeWithText("确定").performClick()
    onNodeWithText(LocalDate.now().toString()).assertExists()
    // The hour is typed, not picked from a list.
    onNodeWithText("开始时间/时").performTextInput(hour)
    // The 2 button picks the subject that the coach test reads back as 科目二.
    onNodeWithText("2").performClick()
    // An empty note leaves the field untouched.
    if (note.isNotEmpty()) onNodeWithText("留言 0-20 字").performTextInput(note)
}
