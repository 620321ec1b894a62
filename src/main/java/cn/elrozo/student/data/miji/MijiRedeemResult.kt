/*
 * Holds the parsed outcome of one redemption; every field except success and message has a
 * default.
 */
package cn.elrozo.student.data.miji

data class MijiRedeemResult(
    val success: Boolean,
    val message: String,
    val unlockSource: String = "",
    val stage: String = "",
    val carType: String = "small",
    val coachName: String = "",
)
