/*
 * Save outcome: batch and field identity, a message, and counts of reused, synthesized and failed
 * voices.
 */
package cn.elrozo.student.data.light

data class LightSaveResult(
    val batchId: Long,
    val fieldId: String,
    val fieldName: String,
    val message: String,
    val reusedVoice: Int,
    val synthesizedVoice: Int,
    val failedVoice: Int
)
