/*
 * Runs a virtual light-control practice screen. Control gestures (dial, fog, hazard, high beam,
 * control stick) become copies of the hardware state inside one UI StateFlow, and matching
 * gestures remove the head of a help-step list. Each question runs a cycle: voice playback, then a
 * per-second countdown, then a check of the hardware against the expected answer. An integer token
 * that only ever grows is passed to the audio callbacks, the guard timer and the countdown, so
 * that work from an earlier question is ignored. Blinking runs in its own loop, and access is
 * checked once, when the view model is built.
 */
package cn.elrozo.student.ui.light

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import cn.elrozo.student.data.light.LightGroupEngine
import cn.elrozo.student.data.light.LightJudgeStatus
import cn.elrozo.student.data.light.LightRepository
import cn.elrozo.student.data.light.VirtualLightHardwareState

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VirtualDrivingViewModel(
    private val repository: LightRepository,
    private val fieldId: String,
    private val loggedIn: Boolean,
) : ViewModel() {
    /**
     * All state changes go through update on this flow, and each method reads the latest value
     * from state.
     */
    private val mutableState = MutableStateFlow(VirtualDrivingUiState())
    val state: StateFlow<VirtualDrivingUiState> = mutableState.asStateFlow()

    private var audioPlayer: LightAudioPlayer? = null
    private var voiceGuardJob: Job? = null
    private var countdownJob: Job? = null
    private var blinkJob: Job? = null
    /**
     * Raised by every stop and every playback start. A callback or timer carrying any other value
     * is dropped.
     */
    private var voiceToken = 0
    /**
     * Holds the token whose countdown has already started, so the end, error and guard paths
     * cannot start it twice. The value -1 means none has started.
     */
    private var countdownTriggeredForToken = -1

    init {
        verifyAccess()
    }

    fun attachAudioPlayer(player: LightAudioPlayer?) {
        // Compares by reference, so passing the same instance again does nothing. The previous
        // player is not released here.
        if (audioPlayer !== player) audioPlayer = player
    }

    fun onHostPause() {
        stopTimersAndAudio()
    }

    fun clearToast() {
        mutableState.update { it.copy(toastMessage = null) }
    }

    fun setTipsOverlayVisible(visible: Boolean) {
        mutableState.update { it.copy(showTipsOverlay = visible) }
    }

    fun selectTab(tabIndex: Int) {
        stopTimersAndAudio()
        stopBlink()
        mutableState.update {
            // Builds a fresh state instead of copying, so items, step, hardware and flags are
            // reset. Only accessDenied carries over. Only tab 0 gets the built-in help steps.
            VirtualDrivingUiState(
                isCheckingAccess = false,
                accessDenied = it.accessDenied,
                activeTab = tabIndex,
                helpSteps = if (tabIndex == 0) LightGroupEngine.VIRTUAL_HELP_STEPS else emptyList(),
                showHelpTips = tabIndex == 0,
            )
        }
    }

    fun onDialChange(level: Int) {
        val current = state.value.hardware
        // Turning the dial to 0 also turns fog off, and onFogToggle ignores presses while the dial
        // is at 0.
        val fogOn = if (level == 0) false else current.fogOn
        mutableState.update {
            it.copy(
                hardware = current.copy(dialLevel = level, fogOn = fogOn),
            )
        }
        // Dial level 1 matches help step 3 and level 2 matches step 1. Other levels advance
        // nothing.
        if (level == 1 || level == 2) {
            advanceHelpStep(if (level == 1) 3 else 1)
        }
    }

    fun onFogToggle() {
        val hardware = state.value.hardware
        if (hardware.dialLevel == 0) return
        val newFogOn = !hardware.fogOn
        mutableState.update { it.copy(hardware = hardware.copy(fogOn = newFogOn)) }
        advanceHelpStep(9)
    }

    fun onHazardToggle() {
        val hardware = state.value.hardware
        val newHazardOn = !hardware.hazardOn
        mutableState.update {
            it.copy(hardware = hardware.copy(hazardOn = newHazardOn))
        }
        // Hazard and turn signal share one blink loop, so turning the hazard off stops blinking
        // only when no turn signal is set.
        if (newHazardOn) {
            ensureBlinkRunning()
        } else if (hardware.turnSignal == 0) {
            stopBlink()
        }
        advanceHelpStep(4)
    }

    fun onHighBeamClick(mode: Int) {
        mutableState.update { it.copy(hardware = it.hardware.copy(highBeamMode = mode)) }
        advanceHelpStep(2)
    }

    fun onAlternationPress() {
        // Holds highBeamMode at 2 while pressed and does not touch the help steps. The release
        // sets alternationTriggered, and each new playback clears it.
        mutableState.update {
            it.copy(hardware = it.hardware.copy(highBeamMode = 2))
        }
    }

    fun onAlternationRelease() {
        mutableState.update {
            it.copy(hardware = it.hardware.copy(highBeamMode = 0, alternationTriggered = true))
        }
        advanceHelpStep(5)
    }

    fun onSwipeControlStick(delta: Int) {
        val hardware = state.value.hardware
        // Clamped to -1..1. From -1 with delta +1 the result is 0, which stops blinking unless the
        // hazard is on. From 1 with delta +1 it stays 1: state is unchanged, but help step 8 can
        // still advance.
        val nextTurnSignal = (hardware.turnSignal + delta).coerceIn(-1, 1)
        if (nextTurnSignal != hardware.turnSignal) {
            mutableState.update { it.copy(hardware = hardware.copy(turnSignal = nextTurnSignal)) }
            if (nextTurnSignal != 0) {
                ensureBlinkRunning()
            } else if (!hardware.hazardOn) {
                stopBlink()
            }
        }
        val step = when (nextTurnSignal) {
            -1 -> 7
            1 -> 8
            else -> 0
        }
        if (step > 0) advanceHelpStep(step)
    }

    fun onShowCurrentQuestionHelp() {
        // Without a current question nothing happens. Otherwise the help steps become the expanded
        // expected answer and the hardware resets, so the user starts from defaults.
        val question = state.value.currentQuestion ?: return
        stopBlink()
        mutableState.update {
            it.copy(
                helpSteps = LightGroupEngine.expandExpectedAnswer(question.answer),
                showHelpTips = true,
                showHelpEnd = true,
                hardware = VirtualLightHardwareState(),
            )
        }
    }

    fun onCloseHelp() {
        mutableState.update { it.copy(showHelpTips = false, showHelpEnd = false) }
    }

    fun onStartSession() {
        // Tab 1 loads exam id 1, and every other tab loads 0.
        val examId = if (state.value.activeTab == 1) 1 else 0
        viewModelScope.launch {
            mutableState.update { it.copy(isLoadingQuestions = true, toastMessage = null) }
            runCatching { repository.questions(examId, fieldId) }
                .onSuccess { items ->
                    if (items.isEmpty()) {
                        mutableState.update { it.copy(isLoadingQuestions = false, toastMessage = "当前考场暂无灯光题目") }
                    } else {
                        // Starts from the first question, hides both start prompts, then begins
                        // playback through onRestartCurrent.
                        mutableState.update { it.copy(items = items, step = 0, isLoadingQuestions = false, examStartVisible = false, practiceStartVisible = false) }
                        onRestartCurrent()
                    }
                }
                .onFailure { error ->
                    mutableState.update { it.copy(isLoadingQuestions = false, toastMessage = error.message.orEmpty().ifBlank { "题目加载失败，请稍后重试" }) }
                }
        }
    }

    fun onRestartCurrent() {
        stopTimersAndAudio()
        stopBlink()
        val activeTab = state.value.activeTab
        mutableState.update {
            // Only the exam tab goes back to question 0. Other tabs replay the current step.
            it.copy(
                hardware = VirtualLightHardwareState(),
                showHelpTips = false,
                showHelpEnd = false,
                step = if (activeTab == 1) 0 else it.step,
                showCountdown = false,
                showAnswer = false,
                isError = false,
                isExamPassed = false,
            )
        }
        startQuestionPlayback()
    }

    fun onChangePracticeQuestion(delta: Int) {
        val current = state.value
        val nextIndex = current.step + delta
        // A target outside the list is ignored, for example step 0 with delta -1. Hardware and
        // blinking are left as they are.
        if (nextIndex !in current.items.indices) return
        stopTimersAndAudio()
        mutableState.update {
            it.copy(
                helpSteps = emptyList(),
                showHelpTips = false,
                showHelpEnd = false,
                step = nextIndex,
                showCountdown = false,
                showAnswer = false,
                isError = false,
            )
        }
        startQuestionPlayback()
    }

    private fun verifyAccess() {
        // Denies access without calling the repository when the user is logged out or the field id
        // is blank.
        if (!loggedIn || fieldId.isBlank()) {
            mutableState.update { it.copy(isCheckingAccess = false, accessDenied = true) }
            return
        }
        viewModelScope.launch {
            // A failed lookup passes null info to the unlock check, and that check alone decides
            // access.
            val detail = runCatching { repository.info(fieldId) }.getOrNull()
            val unlocked = LightGroupEngine.is3DUnlocked(
                loggedIn = true,
                fieldId = fieldId,
                info = detail,
            )
            mutableState.update { it.copy(isCheckingAccess = false, accessDenied = !unlocked) }
        }
    }

    private fun startQuestionPlayback() {
        stopTimersAndAudio()
        // stopTimersAndAudio has already raised the token, and this raises it again. The new value
        // is the only one later callbacks may carry. When there is no current question, the method
        // returns after stopping, and older callbacks stay invalid.
        val token = ++voiceToken
        countdownTriggeredForToken = -1
        val question = state.value.currentQuestion ?: return
        mutableState.update {
            it.copy(
                hardware = it.hardware.copy(alternationTriggered = false),
                showCountdown = false,
                showAnswer = false,
                isError = false,
            )
        }

        val voiceUrl = question.voiceUrl
        // With no voice URL or no attached player, the countdown starts at once.
        if (voiceUrl.isBlank() || audioPlayer == null) {
            beginCountdownForToken(token)
            return
        }

        // The player hands the token back to each callback, so a late end or error from an earlier
        // question fails the token check.
        audioPlayer?.play(
            url = voiceUrl,
            token = token,
            onEnded = { beginCountdownForToken(it) },
            onError = { beginCountdownForToken(it) },
        )
        // Starts the countdown anyway if the player never reports back.
        voiceGuardJob = viewModelScope.launch {
            delay(VOICE_GUARD_MS)
            beginCountdownForToken(token)
        }
    }

    private fun beginCountdownForToken(token: Int) {
        // For example, the audio ends at 3 s and the guard fires at 10 s. The second call returns
        // because this token is already recorded. The first call also cancels the guard.
        if (token != voiceToken || countdownTriggeredForToken == token) return
        countdownTriggeredForToken = token
        voiceGuardJob?.cancel()

        // A missing or non-positive limit falls back to DEFAULT_LIMITING.
        val limitSeconds = state.value.currentQuestion?.limiting?.takeIf { it > 0 } ?: LightGroupEngine.DEFAULT_LIMITING
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // With a limit of 5, shows 5, 4, 3, 2, 1 one second apart, then hides the countdown
            // after about 5 s.
            for (second in limitSeconds downTo 1) {
                mutableState.update {
                    it.copy(showCountdown = true, countdownSeconds = second)
                }
                delay(1_000)
            }
            mutableState.update { it.copy(showCountdown = false, countdownSeconds = 0) }
            // Evaluates only if no stop or new playback has raised the token since this countdown
            // began.
            if (token == voiceToken) {
                evaluateCurrentStep()
            }
        }
    }

    private fun evaluateCurrentStep() {
        val current = state.value
        val question = current.currentQuestion ?: return
        // Any status other than Correct counts as wrong.
        val isWrong = LightGroupEngine.verifyVirtualAnswer(current.hardware, question.answer) != LightJudgeStatus.Correct
        when (current.activeTab) {
            // In the exam tab, a wrong answer stops with the answer shown, and a correct one plays
            // the next question. A correct last question marks the exam passed. Tab 2 only shows
            // the result, and other tabs do nothing.
            1 -> {
                if (isWrong) {
                    mutableState.update { it.copy(showAnswer = true, isError = true) }
                    return
                }
                val nextIndex = current.step + 1
                if (nextIndex < current.items.size) {
                    mutableState.update { it.copy(step = nextIndex) }
                    startQuestionPlayback()
                } else {
                    mutableState.update { it.copy(showAnswer = false, isExamPassed = true) }
                }
            }

            2 -> {
                mutableState.update {
                    it.copy(showAnswer = true, isError = isWrong)
                }
            }
        }
    }

    private fun advanceHelpStep(step: Int) {
        val pending = state.value.helpSteps
        // Steps are consumed strictly in order. For example, with pending [1, 3], dial level 1
        // (step 3) removes nothing.
        if (pending.isEmpty() || pending.first() != step) return
        mutableState.update { it.copy(helpSteps = pending.drop(1)) }
    }

    private fun ensureBlinkRunning() {
        // Only one loop runs at a time. It flips blinkVisible every 500 ms until it is cancelled.
        if (blinkJob?.isActive == true) return
        blinkJob = viewModelScope.launch {
            while (true) {
                mutableState.update { current -> current.copy(blinkVisible = !current.blinkVisible) }
                delay(500)
            }
        }
    }

    private fun stopBlink() {
        blinkJob?.cancel()
        blinkJob = null
        // Leaves the indicator in its off phase after stopping.
        mutableState.update { it.copy(blinkVisible = false) }
    }

    private fun stopTimersAndAudio() {
        voiceGuardJob?.cancel()
        voiceGuardJob = null
        countdownJob?.cancel()
        countdownJob = null
        audioPlayer?.stop()
        // Raising the token makes any pending audio callback or guard for the old question fail
        // its check.
        voiceToken += 1
    }

    override fun onCleared() {
        stopTimersAndAudio()
        stopBlink()
        // The player is released and dropped here, so it must be attached again before any further
        // playback.
        audioPlayer?.release()
        audioPlayer = null
        super.onCleared()
    }

    companion object {
        /**
         * Time the guard waits for the player before starting the countdown itself.
         */
        private const val VOICE_GUARD_MS = 10_000L
        /**
         * Captures the arguments so the provider can build the view model with its repository,
         * field id and login flag.
         */
        fun factory(repository: LightRepository, fieldId: String, loggedIn: Boolean): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { VirtualDrivingViewModel(repository, fieldId, loggedIn) }
            }
    }
}
