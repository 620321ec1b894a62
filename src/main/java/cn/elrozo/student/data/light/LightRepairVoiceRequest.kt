/*
 * Data class holding only one non-null integer, field_id.
 */
package cn.elrozo.student.data.light

data class LightRepairVoiceRequest(
    val field_id: Int
)
