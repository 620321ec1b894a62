package cn.elrozo.student.data.light

/** 省份简要信息（Gson）。 */
data class LightProvinceDto(
    val id: String? = null,
    val short_title: String? = null,
)
