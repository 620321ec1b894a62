package cn.elrozo.student.ui

/**
 * File-private holder of stage, driver and token; equality compares all three.
 */
private data class MijiDeepLinkTarget(
    val stage: String,
    val driver: String,
    val token: String
)
