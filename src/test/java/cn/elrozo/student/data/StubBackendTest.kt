package cn.elrozo.student.data

import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.network.ApiException
import cn.elrozo.student.data.session.AuthGroup
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.PracticeMode
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repositories that AppContainer builds, against the running stub server. */
@RunWith(RobolectricTestRunner::class)
class StubBackendTest {
    @get:Rule
    val stub = StubServerRule()

    private val container get() = stub.container

    @Test
    fun phoneLoginRefusesAWrongCodeThenTakesTheSentOne() = runBlocking {
        val auth = container.authRepository
        auth.sendSmsCode(PHONE)
        val sent = stub.smsCode(PHONE)
        val wrong = ((sent.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        assertTrue(runCatching { auth.loginWithPhone(PHONE, wrong) }.exceptionOrNull() is ApiException)
        assertNull(container.sessionStore.current())

        auth.loginWithPhone(PHONE, sent)
        assertTrue(container.sessionStore.current()!!.accessToken.isNotBlank())
    }

    @Test
    fun passwordLoginChecksTheStoredPassword() = runBlocking {
        val auth = container.authRepository
        assertTrue(runCatching { auth.loginWithPassword("xueyuan01", "654321") }.exceptionOrNull() is ApiException)
        auth.loginWithPassword("xueyuan01", "123456")
        assertNotNull(container.sessionStore.current())
    }

    @Test
    fun bookingIsMadeThenCancelled() = runBlocking {
        container.authRepository.loginWithPassword("xueyuan01", "123456")
        val bookings = container.bookingRepository
        val coach = bookings.coaches(1).items.first()
        val day = LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)
        bookings.create(day, 10, coach.id, 2, "倒车入库")

        val booking = bookings.bookings(1).items.single()
        assertEquals(day to 10, booking.day to booking.hour)
        assertTrue(bookings.schedule(coach.id, day)[10].orEmpty().isNotEmpty())
        bookings.cancel(booking.id)
        assertTrue(runCatching { bookings.cancel(booking.id) }.exceptionOrNull() is ApiException)
    }

    @Test
    fun favouriteIsAddedAndRemovedOnTheServer() = runBlocking {
        container.authRepository.loginWithPassword("xueyuan01", "123456")
        val theory = container.theoryRepository
        val key = PracticeKey("k1")
        val questionId = theory.loadPractice(key).ids.first()

        val added = theory.toggleFavorite(key, questionId)
        assertTrue(added.isFavorite)
        assertNull(added.syncMessage)
        assertEquals(listOf(questionId), theory.history(key, PracticeMode.Favorite).items.map { it.questionId })

        val removed = theory.toggleFavorite(key, questionId)
        assertFalse(removed.isFavorite)
        assertNull(removed.syncMessage)
        assertTrue(theory.history(key, PracticeMode.Favorite).items.isEmpty())
    }

    @Test
    fun examScoreIsStoredAndRanked() = runBlocking {
        // A new learner, so the rank can only list it through this score.
        container.authRepository.sendSmsCode(PHONE)
        container.authRepository.loginWithPhone(PHONE, stub.smsCode(PHONE))
        container.userRepository.updateCity("440100", "广州市")
        val theory = container.theoryRepository
        val key = PracticeKey("k4", mode = PracticeMode.Exam)
        val questions = theory.loadPractice(key).ids.map { theory.loadQuestion(key, it) }
        val summary = theory.submitExam(
            key,
            questions.associateBy { it.id },
            questions.associate { it.id to it.correctOptions },
            total = questions.size,
            elapsedSeconds = 60,
        )
        assertTrue(summary.message, summary.uploaded)
        assertTrue(theory.examHistory(key).items.any { it.score == summary.score && it.elapsedSeconds == 60L })
        val rank = theory.scoreRank(key)
        assertTrue(rank.currentUserRanked)
        assertTrue(rank.items.any { it.score == summary.score && it.elapsedSeconds == 60L })
    }

    @Test
    fun profileChangeIsReadBackAtTheNextLogin() = runBlocking {
        val auth = container.authRepository
        auth.loginWithPassword("xueyuan01", "123456")
        container.userRepository.updateNickname("林同学")
        auth.logout()
        auth.loginWithPassword("xueyuan01", "123456")
        assertTrue(container.sessionStore.current()!!.userJson.contains("林同学"))
    }

    @Test
    fun unauthorizedAnswerClearsTheStoredSession() = runBlocking {
        container.sessionStore.save(AuthSession("revoked", "", 0, "{}", AuthGroup.Password.wireValue, "device"))
        assertTrue(runCatching { container.bookingRepository.bookings(1) }.exceptionOrNull() != null)
        withTimeout(5_000) { while (container.sessionStore.current() != null) delay(20) }
    }

    private companion object {
        const val PHONE = "13600136000"
    }
}
