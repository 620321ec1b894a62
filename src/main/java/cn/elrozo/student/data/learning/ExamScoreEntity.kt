/*
 * Holds one exam attempt per exam_score row: driver and subject, score and answer counts,
 * duration, creation time and a synced flag.
 */
package cn.elrozo.student.data.learning

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "exam_score")
data class ExamScoreEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val driver: String,
    val subject: String,
    val score: Int,
    val total: Int,
    val correct: Int,
    val wrong: Int,
    val unanswered: Int,
    val elapsedSeconds: Long,
    val createdAtEpochSeconds: Long,
    val synced: Boolean,
)
