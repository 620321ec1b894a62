/*
 * Mirrors the article response; every property is nullable and defaults to null, so missing keys
 * leave null.
 */
package cn.elrozo.student.data.practical

data class PracticalArticleDto(
    val id: String? = null,
    val title: String? = null,
    val content: String? = null,
    val logo: String? = null,
    val video_path: String? = null,
)
