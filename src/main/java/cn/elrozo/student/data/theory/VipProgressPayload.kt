/*
 * Carries an optional jd list of VipProgressLogDto, plus status and message.
 */
package cn.elrozo.student.data.theory

data class VipProgressPayload(
    val jd: List<VipProgressLogDto>? = null,
    val status: Int? = null,
    val msg: String? = null,
)
