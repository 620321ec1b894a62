/*
 * Declares the Room queries for answers, practice progress, bookmarks and exam scores, each
 * filtered by driver and subject. Observe methods return Flows that re-run when their table
 * changes, while get methods read once from a coroutine. Save methods replace any row with the
 * same primary key, so saving again overwrites the row instead of duplicating it.
 */
package cn.elrozo.student.data.learning

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LearningDao {
    /**
     * Re-emits the whole filtered list whenever answer_record changes, even when the change
     * touched another driver or subject.
     */
    @Query("SELECT * FROM answer_record WHERE driver = :driver AND subject = :subject")
    fun observeRecords(driver: String, subject: String): Flow<List<AnswerRecordEntity>>

    @Query("SELECT * FROM answer_record WHERE driver = :driver AND subject = :subject")
    suspend fun getRecords(driver: String, subject: String): List<AnswerRecordEntity>

    /**
     * The four filters cover the table's whole primary key, so at most one row can match, and null
     * means none is stored.
     */
    @Query("SELECT * FROM answer_record WHERE questionId = :questionId AND driver = :driver AND subject = :subject AND source = :source LIMIT 1")
    suspend fun getRecord(questionId: String, driver: String, subject: String, source: String): AnswerRecordEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveRecord(record: AnswerRecordEntity)

    @Query(
        """
        SELECT * FROM answer_progress
        WHERE driver = :driver AND subject = :subject AND practiceType = :practiceType AND categoryId = :categoryId
        LIMIT 1
        """,
    )
    /**
     * categoryId is part of the primary key, so omitting it finds only a row saved with the same
     * default value; otherwise the Flow emits null.
     */
    fun observeProgress(
        driver: String,
        subject: String,
        practiceType: String,
        categoryId: String = "",
    ): Flow<AnswerProgressEntity?>

    @Query(
        """
        SELECT * FROM answer_progress
        WHERE driver = :driver AND subject = :subject AND practiceType = :practiceType AND categoryId = :categoryId
        LIMIT 1
        """,
    )
    suspend fun getProgress(
        driver: String,
        subject: String,
        practiceType: String,
        categoryId: String = "",
    ): AnswerProgressEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveProgress(progress: AnswerProgressEntity)

    @Query("SELECT * FROM answer_bookmark WHERE driver = :driver AND subject = :subject AND kind = :kind")
    fun observeBookmarks(driver: String, subject: String, kind: String): Flow<List<AnswerBookmarkEntity>>

    @Query("SELECT * FROM answer_bookmark WHERE driver = :driver AND subject = :subject AND kind = :kind")
    suspend fun getBookmarks(driver: String, subject: String, kind: String): List<AnswerBookmarkEntity>

    @Query("SELECT * FROM answer_bookmark WHERE questionId = :questionId AND driver = :driver AND subject = :subject AND kind = :kind LIMIT 1")
    suspend fun getBookmark(questionId: String, driver: String, subject: String, kind: String): AnswerBookmarkEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveBookmark(bookmark: AnswerBookmarkEntity)

    /**
     * Deletes nothing, without error, when no bookmark matches the four key columns.
     */
    @Query("DELETE FROM answer_bookmark WHERE questionId = :questionId AND driver = :driver AND subject = :subject AND kind = :kind")
    suspend fun deleteBookmark(questionId: String, driver: String, subject: String, kind: String)

    /**
     * Uses the default ABORT strategy. With id 0 the row id is generated and returned, and the
     * caller must keep it for updateExamScore.
     */
    @Insert
    suspend fun insertExamScore(score: ExamScoreEntity): Long

    /**
     * Matches on id only, so an entity still carrying id 0 updates no row.
     */
    @Update
    suspend fun updateExamScore(score: ExamScoreEntity)

    /**
     * Newest first; rows with equal createdAtEpochSeconds come back in no defined order.
     */
    @Query("SELECT * FROM exam_score WHERE driver = :driver AND subject = :subject ORDER BY createdAtEpochSeconds DESC")
    suspend fun getExamScores(driver: String, subject: String): List<ExamScoreEntity>
}
