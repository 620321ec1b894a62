/*
 * Immutable screen state combining the field selection, loading and error flags, fetched info and
 * alert text, with derived flags that tie the loaded info to the selected field.
 */
package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightInfo

data class LightVirtualLandingUiState(
    val fieldSelector: LightFieldSelectorState = LightFieldSelectorState(),
    val isLoadingInfo: Boolean = true,
    val info: LightInfo? = null,
    val error: String? = null,
    val sheetVisible: Boolean = false,
    val isConfirmingPaid: Boolean = false,
    val alertMessage: String? = null,
) {
    val fieldId: String
        get() = fieldSelector.selectedFieldId

    /**
     * True only when a field is selected and the loaded info belongs to it, so info left over from
     * a previously selected field reads as not ready.
     */
    val infoReady: Boolean
        get() = fieldId.isNotBlank() && info?.fieldId == fieldId

    val hasLesson: Boolean
        get() = infoReady && info?.hasLesson == true
}
