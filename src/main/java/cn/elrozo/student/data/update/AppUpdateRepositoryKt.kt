/*
 * Parses dotted numeric versions and compares them segment by segment, treating missing segments
 * as zero.
 */
@file:JvmName("AppUpdateRepositoryKt")

package cn.elrozo.student.data.update

fun isNewerVersion(current: String, candidate: String): Boolean {
    val currentParts = parseVersion(current) ?: return false
    val candidateParts = parseVersion(candidate) ?: return false
    // For example, 1.2 against 1.2.1 compares 0 with 1 at the third segment and returns true,
    // while 1.2 against 1.2.0 returns false.
    repeat(maxOf(currentParts.size, candidateParts.size)) { index ->
        val currentPart = currentParts.getOrElse(index) { 0L }
        val candidatePart = candidateParts.getOrElse(index) { 0L }
        if (candidatePart != currentPart) return candidatePart > currentPart
    }
    return false
}

internal fun parseVersion(value: String): List<Long>? {
    val parts = value.trim().split('.')
    // 最多四段，每段为非空且不超过 9 位的数字。
    if (parts.isEmpty() || parts.size > 4) return null
    if (parts.any { it.isEmpty() || it.length > 9 }) return null
    // A non-numeric segment such as "1.a" makes the whole result null.
    return parts.map { it.toLongOrNull() ?: return null }
}
