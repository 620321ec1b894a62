/*
 * Holds the screen state for a group of light questions, covering loading and error flags, the
 * fetched questions and groups, playback progress, the user's selection, and the result and finish
 * summaries. Built with no arguments, it starts loading with the Dark theme and no data.
 */
package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightGroup
import cn.elrozo.student.data.light.LightGroupTheme
import cn.elrozo.student.data.light.LightInfo
import cn.elrozo.student.data.light.LightQuestion

/**
 * As a data class, copy can change single fields and keep the rest. For panelValue, selection [2]
 * with alternation pressed gives [2, 5], while [2, 5] stays [2, 5] with no duplicate.
 */
data class LightGroupUiState(
    val theme: LightGroupTheme = LightGroupTheme.Dark,
    val fieldSelector: LightFieldSelectorState = LightFieldSelectorState(),
    val isLoading: Boolean = true,
    val error: String? = null,
    val emptyMessage: String? = null,
    val showEmptyFieldDialog: Boolean = false,
    val promptedEmptyFieldId: String = "",
    val lights: List<LightQuestion> = emptyList(),
    val groups: List<LightGroup> = emptyList(),
    val answerList: List<Int> = emptyList(),
    val noticeLines: List<String> = emptyList(),
    val lightInfo: LightInfo? = null,
    val currentGroupId: String = "",
    val playing: Boolean = false,
    val step: Int = 0,
    val totalSteps: Int = 0,
    val selectedLights: List<Int> = emptyList(),
    val alternationPressed: Boolean = false,
    val alternationPulse: Int = 0,
    val answered: Boolean = false,
    val resultPopup: LightResultPopupState? = null,
    val missingVoiceCount: Int = 0,
    val isRepairingVoice: Boolean = false,
    val repairMessage: String? = null,
    val finishConvertVisible: Boolean = false,
    val finishCorrectCount: Int = 0,
    val finishTotalCount: Int = 0,
) {
    // While alternation is pressed, light 5 is shown as selected on the panel.
    val panelValue: List<Int>
        get() = if (alternationPressed && 5 !in selectedLights) selectedLights + 5 else selectedLights
}
