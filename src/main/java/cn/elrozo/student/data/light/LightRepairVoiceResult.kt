package cn.elrozo.student.data.light

/** 语音修复的执行结果。 */
data class LightRepairVoiceResult(
    val fieldId: String,
    val fixed: Int,
    val failed: Int,
    val message: String,
)
