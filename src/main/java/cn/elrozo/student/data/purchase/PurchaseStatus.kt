/*
 * Records which of four subject VIP flags and which individual lessons are unlocked, and answers
 * lookups against them.
 */
package cn.elrozo.student.data.purchase

data class PurchaseStatus(
    val k1Vip: Boolean,
    val k2Vip: Boolean,
    val k3Vip: Boolean,
    val k4Vip: Boolean,
    val lessonIds: Set<String>,
) {
    /**
     * Only the exact lowercase codes k1 to k4 match a flag; any other string, such as "K1", gives
     * false.
     */
    fun hasVip(subject: String): Boolean = when (subject) {
        "k1" -> k1Vip
        "k2" -> k2Vip
        "k3" -> k3Vip
        "k4" -> k4Vip
        else -> false
    }

    fun hasLesson(lessonId: String): Boolean = lessonId in lessonIds
}
