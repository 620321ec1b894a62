package cn.elrozo.student.data.learning

import androidx.room.Entity

/**
 * The latest answer to one question from one source. answer holds the selected option keys.
 */
@Entity(
    tableName = "answer_record",
    primaryKeys = ["questionId", "driver", "subject", "source"],
)
data class AnswerRecordEntity(
    val questionId: String,
    val driver: String,
    val subject: String,
    val source: String,
    val answer: String,
    val correct: Boolean,
    val updatedAtEpochMillis: Long,
)
