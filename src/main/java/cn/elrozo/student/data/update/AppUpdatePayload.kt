/*
 * Update-check result: status, where 1 means success, and an optional artifact.
 */
package cn.elrozo.student.data.update

data class AppUpdatePayload(
    val status: Int? = null,
    val apk: AppUpdateArtifactDto? = null,
)
