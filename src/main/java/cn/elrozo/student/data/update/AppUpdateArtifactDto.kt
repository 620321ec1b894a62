/*
 * Raw optional artifact strings, each checked later by AppUpdateRepository.
 */
package cn.elrozo.student.data.update

data class AppUpdateArtifactDto(
    val path: String? = null,
    val ver: String? = null,
    val appid: String? = null,
    val msg: String? = null,
)
