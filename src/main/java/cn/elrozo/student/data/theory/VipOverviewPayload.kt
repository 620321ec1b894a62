/*
 * Every field is nullable and defaults to null, so any of them may be omitted.
 */
package cn.elrozo.student.data.theory

data class VipOverviewPayload(
    val fz: Int? = null,
    val mj: Int? = null,
    val vip_500: List<VipProgressLogDto>? = null,
    val vip_jq: List<VipProgressLogDto>? = null,
)
