/*
 * Immutable group that holds an ordered list of LightQuestion; no is nullable, so a group may have
 * no number.
 */
package cn.elrozo.student.data.light

data class LightGroup(
    val id: String,
    val isRandom: Boolean,
    val no: Int?,
    val label: String,
    val questions: List<LightQuestion>
)
