/*
 * Describes one legacy endpoint: name, HTTP method, path, auth-free flag and disposition.
 */
package cn.elrozo.student.core.migration

data class LegacyApiSpec(
    val name: String,
    val method: String,
    val path: String,
    val authFreeCandidate: Boolean,
    val disposition: MigrationDisposition,
)
