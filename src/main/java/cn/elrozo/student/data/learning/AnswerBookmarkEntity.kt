package cn.elrozo.student.data.learning

import androidx.room.Entity

/**
 * A wrong or favourite question, told apart by kind. syncState records whether the server has it.
 */
@Entity(
    tableName = "answer_bookmark",
    primaryKeys = ["questionId", "driver", "subject", "kind"],
)
data class AnswerBookmarkEntity(
    val questionId: String,
    val driver: String,
    val subject: String,
    val kind: String,
    val syncState: String,
    val updatedAtEpochMillis: Long,
)
