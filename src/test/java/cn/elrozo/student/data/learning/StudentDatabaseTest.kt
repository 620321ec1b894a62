package cn.elrozo.student.data.learning

import cn.elrozo.student.ElrozoApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StudentDatabaseTest {
    @Test
    fun storesAndReadsBackLearningRows() = runBlocking {
        val dao = (RuntimeEnvironment.getApplication() as ElrozoApplication).container.database.learningDao()

        dao.saveRecord(AnswerRecordEntity("q1", "c1", "1", "sequence", "A", false, 1L))
        // A second answer to the same question from the same source replaces the first.
        dao.saveRecord(AnswerRecordEntity("q1", "c1", "1", "sequence", "AB", true, 2L))
        assertEquals(listOf(AnswerRecordEntity("q1", "c1", "1", "sequence", "AB", true, 2L)), dao.getRecords("c1", "1"))

        dao.saveProgress(AnswerProgressEntity("c1", "1", "sequence", "", 7, 3L))
        assertEquals(7, dao.getProgress("c1", "1", "sequence")?.position)

        val bookmark = AnswerBookmarkEntity("q1", "c1", "1", "error", "pending", 4L)
        dao.saveBookmark(bookmark)
        assertEquals(listOf(bookmark), dao.getBookmarks("c1", "1", "error"))
        dao.deleteBookmark("q1", "c1", "1", "error")
        assertNull(dao.getBookmark("q1", "c1", "1", "error"))
    }
}
