/*
 * Holds a lead form submission; @SerializedName maps camelCase properties to snake_case keys for
 * Gson.
 */
package cn.elrozo.student.data.school

import com.google.gson.annotations.SerializedName

/**
 * formType, memberId, lon and lat lack defaults, so every construction must supply them.
 */
data class SchoolLeadRequestDto(
    val name: String? = null,
    val phone: String? = null,
    val address: String? = null,
    val city: String? = null,
    @SerializedName("driver_type") val driverType: String? = null,
    @SerializedName("study_type") val studyType: Int? = null,
    @SerializedName("form_type") val formType: Int,
    @SerializedName("member_id") val memberId: String,
    val lon: Double,
    val lat: Double,
)
