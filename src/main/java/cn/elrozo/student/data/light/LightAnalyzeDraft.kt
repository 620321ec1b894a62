/*
 * Snapshot of an analysis batch: location ids, editable items, warnings, image references, cache
 * origin and remaining image count.
 */
package cn.elrozo.student.data.light

data class LightAnalyzeDraft(
    val batchId: Long,
    val fieldId: String,
    val provinceId: String,
    val cityId: String,
    val fieldName: String,
    val notice: String,
    val items: List<LightEditableItem>,
    val warnings: List<String>,
    val images: List<String>,
    val fromCache: Boolean,
    val remainingImages: Int,
)
