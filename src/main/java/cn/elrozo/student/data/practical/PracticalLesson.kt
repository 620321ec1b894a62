/*
 * Lesson entry whose update time is stored as epoch seconds.
 */
package cn.elrozo.student.data.practical

data class PracticalLesson(
    val id: String,
    val title: String,
    val imageUrl: String,
    val updatedAtEpochSeconds: Long,
    val fieldId: String,
    val typeId: Int,
)
