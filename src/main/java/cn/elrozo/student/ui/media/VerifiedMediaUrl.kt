package cn.elrozo.student.ui.media

/**
 * The URL to load for [url], or null when it is not under one of [allowedBases].
 *
 * An absolute URL (with a scheme, or starting with `//`) is returned as it is when it starts with
 * one of the bases, so `https://cdn.example/a.png` passes for the base `https://cdn.example` or
 * `https://cdn.example/`, while `https://cdn.example.org/a.png` does not. A relative path is joined
 * to the first base with exactly one slash. Blank URLs and blank bases never match.
 */
fun verifiedMediaUrl(url: String, allowedBases: List<String>): String? {
    val candidate = url.trim()
    if (candidate.isBlank()) return null
    val bases = allowedBases.map { it.trim().trimEnd('/') }.filter { it.isNotBlank() }
    if (candidate.contains("://") || candidate.startsWith("//")) {
        return candidate.takeIf { bases.any { base -> candidate.startsWith("$base/") } }
    }
    val base = bases.firstOrNull() ?: return null
    return base + "/" + candidate.trimStart('/')
}
