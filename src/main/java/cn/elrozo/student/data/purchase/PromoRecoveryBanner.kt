package cn.elrozo.student.data.purchase

/** recovery_banner 对象 */
data class PromoRecoveryBanner(
    val type: String,
    val title: String,
    val subtitle: String,
    val ctaText: String,
    val targetSubject: String,
    val lessonId: String,
    val fieldId: String,
    val remainSeconds: Int,
    val dismissKey: String,
)
