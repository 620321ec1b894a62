/*
 * Immutable snapshot of the virtual driving screen, from which getters derive the current help
 * step and question, indicator blink states, navigation button visibility and the scene background
 * key.
 */
package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightGroupEngine
import cn.elrozo.student.data.light.LightQuestion
import cn.elrozo.student.data.light.VirtualLightHardwareState

data class VirtualDrivingUiState(
    val isCheckingAccess: Boolean = true,
    val accessDenied: Boolean = false,
    val activeTab: Int = 0,
    val showTipsOverlay: Boolean = false,
    val hardware: VirtualLightHardwareState = VirtualLightHardwareState(),
    val blinkVisible: Boolean = false,
    val helpSteps: List<Int> = LightGroupEngine.VIRTUAL_HELP_STEPS,
    val showHelpTips: Boolean = true,
    val showHelpEnd: Boolean = false,
    val items: List<LightQuestion> = emptyList(),
    val step: Int = 0,
    val examStartVisible: Boolean = true,
    val practiceStartVisible: Boolean = true,
    val countdownSeconds: Int = 0,
    val showCountdown: Boolean = false,
    val showAnswer: Boolean = false,
    val isError: Boolean = false,
    val isExamPassed: Boolean = false,
    val isLoadingQuestions: Boolean = false,
    val toastMessage: String? = null,
) {
    /**
     * The head of helpSteps is the step shown; an empty list yields 0.
     */
    val currentHelpStep: Int
        get() = helpSteps.firstOrNull() ?: 0
    /**
     * Help counts as done only when no steps remain and the end view is shown.
     */
    val isHelpCompleted: Boolean
        get() = helpSteps.isEmpty() && showHelpEnd
    /**
     * Returns null, not an exception, when step is past the end of items.
     */
    val currentQuestion: LightQuestion?
        get() = items.getOrNull(step)
    /**
     * Hazard lights light both sides; turnSignal -1 means left and 1 right, and blinkVisible gates
     * the flash.
     */
    val leftIndicatorOn: Boolean
        get() = (hardware.hazardOn || hardware.turnSignal == -1) && blinkVisible
    val rightIndicatorOn: Boolean
        get() = (hardware.hazardOn || hardware.turnSignal == 1) && blinkVisible
    /**
     * Both buttons appear only on tab 2 once practice has started, and stay within items.
     */
    val showPrevButton: Boolean
        get() = activeTab == 2 && step > 0 && !practiceStartVisible
    val showNextButton: Boolean
        get() = activeTab == 2 && step + 1 < items.size && !practiceStartVisible

    // Scene background chosen from the current light combination; later rules take precedence.
    val backgroundKey: Int
        get() {
            // Example: position and fog on, near and far off gives base 2, far 2, then the fog
            // rule 1; far with fog always gives 6.
            val base = if (hardware.isPositionOn) 2 else if (hardware.isNearOn) 3 else 1
            val farBackground = if (hardware.isFarOn) 4 else base
            val rearFogBackground = if (hardware.isPositionOn && hardware.fogOn) 1 else farBackground
            val rearNearBackground = if (hardware.isNearOn && hardware.fogOn) 5 else rearFogBackground
            return if (hardware.isFarOn && hardware.fogOn) 6 else rearNearBackground
        }
}
