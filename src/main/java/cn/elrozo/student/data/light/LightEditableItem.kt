/*
 * Immutable editable-item record in which every field has a default, with limiting taken from
 * LightGroupEngine.DEFAULT_LIMITING.
 */
package cn.elrozo.student.data.light

data class LightEditableItem(
    val sort: Int = 2,
    val title: String = "",
    val answer: List<Int> = listOf(1),
    val limiting: Int = LightGroupEngine.DEFAULT_LIMITING,
    val tags: String = "",
    val skills: String = "",
    val confidence: Int = 100,
    val note: String = ""
)
