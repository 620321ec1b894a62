package cn.elrozo.student.data.school

import com.google.gson.annotations.SerializedName

/**
 * v3/my/up takes a key and a value, like the profile updates; the bound school goes out under
 * school_id, the name the session keeps it under.
 */
data class SchoolBindingRequestDto(
    @SerializedName("value") val schoolId: String,
    val key: String = "school_id",
)
