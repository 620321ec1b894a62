package cn.elrozo.student.data.update

/** 已校验的新版本信息。 */
data class AppUpdateInfo(
    val version: String,
    val downloadUrl: String,
    val note: String,
)
