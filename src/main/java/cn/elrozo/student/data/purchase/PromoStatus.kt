package cn.elrozo.student.data.purchase

/** v3/promo/status 返回的限时活动状态 */
data class PromoStatus(
    val eligible: Boolean = false,
    val remainSeconds: Int = 0,
    val recoveryBanner: PromoRecoveryBanner? = null,
)
