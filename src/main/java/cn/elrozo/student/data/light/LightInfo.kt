/*
 * Holds one lesson's purchase and pricing data and derives the price to show and whether a higher
 * struck-through price appears beside it.
 */
package cn.elrozo.student.data.light

data class LightInfo(
    val fieldId: String,
    val isBuy: Boolean,
    val lessonId: String,
    val price: String,
    val priceCost: String,
    val carId: String,
    val notice: String,
    val message: String = "",
    val promoEligible: Boolean = false,
    val promoPrice: String = "",
    val promoDiscount: String = "",
    val promoLabel: String = "",
    val promoRemainSeconds: Int = 0,
    val allVipLessonId: String = "",
    val allVipPrice: String = "",
    val allVipOriginalPrice: String = "",
) {
    /**
     * A blank id or "0" counts as no lesson.
     */
    val hasLesson: Boolean
        get() = lessonId.isNotBlank() && lessonId != "0"

    val displayPrice: String
        get() = if (promoEligible && promoPrice.isNotBlank()) promoPrice else price

    val showCostPrice: Boolean
        get() {
            val salePrice = displayPrice.toDoubleOrNull() ?: return false
            // With a usable promo, the list price is compared and priceCost is the fallback; promo
            // "9.9" against price "19.9" gives true, and unparseable text gives false.
            val originalPrice = if (promoEligible && promoPrice.isNotBlank()) {
                price.toDoubleOrNull() ?: priceCost.toDoubleOrNull()
            } else {
                priceCost.toDoubleOrNull()
            } ?: return false
            return originalPrice > salePrice
        }

    /**
     * Chooses the same way as showCostPrice but returns unparsed text.
     */
    val displayStrikePrice: String
        get() = if (promoEligible && promoPrice.isNotBlank() && price.isNotBlank()) price else priceCost
}
