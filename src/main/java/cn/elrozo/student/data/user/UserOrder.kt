/*
 * Holds one order: title, nullable paid and expiry times in epoch seconds, image and content URLs,
 * and string ids.
 */
package cn.elrozo.student.data.user

data class UserOrder(
    val title: String,
    val paidAtEpochSeconds: Long?,
    val expiresAtEpochSeconds: Long?,
    val imageUrl: String,
    val subjectCode: String,
    val contentUrl: String,
    val typeId: String,
    val lessonId: String,
    val fieldId: String,
)
