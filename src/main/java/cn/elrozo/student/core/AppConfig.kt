package cn.elrozo.student.core

import cn.elrozo.student.BuildConfig

/**
 * The server base URLs. Each one comes from BuildConfig unless the JVM system property named beside
 * it is set, so a run or a test can point the app at a server on the same machine.
 */
data class AppConfig(
    val apiBaseUrl: String,
    val cdnBaseUrl: String,
    val h5BaseUrl: String,
    val payBaseUrl: String,
    val mediaBaseUrl: String,
) {
    companion object {
        fun fromBuildConfig(): AppConfig = AppConfig(
            apiBaseUrl = System.getProperty("stu.api.base.url", BuildConfig.STU_API_BASE_URL),
            cdnBaseUrl = System.getProperty("stu.cdn.base.url", BuildConfig.STU_CDN_BASE_URL),
            h5BaseUrl = System.getProperty("stu.h5.base.url", BuildConfig.STU_H5_BASE_URL),
            payBaseUrl = System.getProperty("stu.pay.base.url", BuildConfig.STU_PAY_BASE_URL),
            mediaBaseUrl = System.getProperty("stu.media.base.url", BuildConfig.STU_MEDIA_BASE_URL),
        )
    }
}
