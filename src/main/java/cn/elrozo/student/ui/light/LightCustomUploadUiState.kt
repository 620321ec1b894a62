/*
 * Holds the custom-upload screen state as one immutable value: location and field choice, quota,
 * picked images, the analysis draft being edited, save progress and the user's banks. The derived
 * members combine these to decide whether analysis may start.
 */
package cn.elrozo.student.ui.light

import android.net.Uri
import cn.elrozo.student.data.light.LightAnalyzeDraft
import cn.elrozo.student.data.light.LightEditableItem
import cn.elrozo.student.data.light.LightFieldOption
import cn.elrozo.student.data.light.LightMyBankItem
import cn.elrozo.student.data.light.LightUploadQuota

data class LightCustomUploadUiState(
    val activeTab: LightUploadTab = LightUploadTab.Upload,
    val fieldSelector: LightFieldSelectorState = LightFieldSelectorState(),
    val manualFieldMode: Boolean = false,
    val customFieldName: String = "",
    val quota: LightUploadQuota = LightUploadQuota(),
    val isLoadingQuota: Boolean = true,
    val selectedUris: List<Uri> = emptyList(),
    val isAnalyzing: Boolean = false,
    val analyzeError: String? = null,
    val draft: LightAnalyzeDraft? = null,
    val editFieldName: String = "",
    val editNotice: String = "",
    val editItems: List<LightEditableItem> = emptyList(),
    val isSaving: Boolean = false,
    val saveError: String? = null,
    val myBanks: List<LightMyBankItem> = emptyList(),
    val isLoadingMyBanks: Boolean = false,
    val myBanksError: String? = null,
    val deletingBatchId: Long? = null
) {
    val selectedFieldOption: LightFieldOption?
        get() = fieldSelector.fields.firstOrNull { it.id == fieldSelector.selectedFieldId }

    val selectedFieldHasCompleteOfficial: Boolean
        get() {
            // Yields false when no option matches the selected id, which includes having no field
            // chosen.
            val field = selectedFieldOption ?: return false
            return !manualFieldMode && field.hasLight && field.missingVoiceCount == 0
        }

    fun isFieldReady(): Boolean {
        if (fieldSelector.selectedProvinceId.isBlank() || fieldSelector.selectedCityId.isBlank()) return false
        // A chosen field that already has light content and a missing voice count of zero blocks
        // uploading, unless manual mode is on.
        if (selectedFieldHasCompleteOfficial) return false
        if (!manualFieldMode && fieldSelector.selectedFieldId.isNotBlank()) return true
        // Manual mode, or no picked field, falls back to the typed name; for example "  ab " trims
        // to two characters and is rejected.
        return customFieldName.trim().length >= 3
    }

    val canAnalyze: Boolean
        get() {
            // The cap is the smaller of MAX_IMAGES and the remaining quota, so with 5 left only
            // one image fits and selecting two disables analysis.
            val maxForSession = minOf(MAX_IMAGES, quota.remaining)
            return !isAnalyzing &&
                !quota.blockedByJunk &&
                quota.remaining > 0 &&
                isFieldReady() &&
                selectedUris.isNotEmpty() &&
                selectedUris.size <= maxForSession
        }

    companion object {
        const val MAX_IMAGES = 1
    }
}
