package cn.elrozo.student.data.learning

import androidx.room.Entity

/**
 * One row per driver, subject, practiceType and categoryId; saving again overwrites position.
 */
@Entity(
    tableName = "answer_progress",
    primaryKeys = ["driver", "subject", "practiceType", "categoryId"],
)
data class AnswerProgressEntity(
    val driver: String,
    val subject: String,
    val practiceType: String,
    val categoryId: String,
    val position: Int,
    val updatedAtEpochMillis: Long,
)
