/*
 * Immutable selectable-field record: id, name and tag must be given, while the counts, flags,
 * batch id and status text default to zero, false or an empty string.
 */
package cn.elrozo.student.data.light

data class LightFieldOption(
    val id: String,
    val name: String,
    val tag: String,
    val lightCount: Int = 0,
    val hasLight: Boolean = false,
    val missingVoiceCount: Int = 0,
    val hasMyBank: Boolean = false,
    val myBatchId: Long = 0L,
    val myItemCount: Int = 0,
    val myBatchStatusText: String = ""
)
