/*
 * One request item: sort order, title, answers and limiting, with tags and skills defaulting to
 * empty.
 */
package cn.elrozo.student.data.light

data class LightSaveItemPayload(
    val sort: Int,
    val title: String,
    val answer: List<String>,
    val limiting: Int,
    val tags: String = "",
    val skills: String = ""
)
