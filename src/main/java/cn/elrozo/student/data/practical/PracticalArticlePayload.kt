/*
 * Wraps the article DTO under the property datail, which stays null when the response has no such
 * entry.
 */
package cn.elrozo.student.data.practical

data class PracticalArticlePayload(
    val datail: PracticalArticleDto? = null,
)
