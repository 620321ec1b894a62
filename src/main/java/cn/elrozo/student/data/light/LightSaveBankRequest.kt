/*
 * Carries a bank save request: batch and location ids, field, notice, ordered items, with
 * share_flag and source defaulted.
 */
package cn.elrozo.student.data.light

data class LightSaveBankRequest(
    val batch_id: Long,
    val province_id: Int,
    val city_id: Int,
    val field_id: Int,
    val field_name: String,
    val notice: String,
    val share_flag: Int = 1,
    val source: String = "app_android",
    val items: List<LightSaveItemPayload>
)
