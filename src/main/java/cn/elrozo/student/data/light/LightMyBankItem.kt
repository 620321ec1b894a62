/*
 * Holds one bank item as an immutable record: its region ids, item count, status and audit fields,
 * image list and update time.
 */
package cn.elrozo.student.data.light

data class LightMyBankItem(
    val batchId: Long,
    val fieldId: String,
    val provinceId: String,
    val cityId: String,
    val name: String,
    val tag: String,
    val notice: String,
    val itemCount: Int,
    val status: Int,
    val isOpen: Boolean,
    val canDelete: Boolean,
    val auditStatusText: String,
    val auditRemark: String,
    val images: List<String>,
    val updatedAt: String
)
