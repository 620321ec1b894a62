/*
 * Runs a timed light-signal practice screen: the user picks an exam field through a province, city
 * and field chain, the field's questions, answers and notice load in parallel, and a group of
 * questions is then played one at a time. Everything the UI reads sits in one immutable
 * LightGroupUiState inside mutableState, and each change replaces it through update and copy.
 * Timing state stays in private fields: the jobs, voiceToken and the alternation press log. Each
 * question plays its voice prompt, counts down its limit, is judged by LightGroupEngine, shows
 * feedback, then advances. voiceToken is bumped whenever a question starts or practice stops, so
 * late player callbacks and delayed jobs from an earlier question see a different token and do
 * nothing.
 */
package cn.elrozo.student.ui.light

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.light.LightCity
import cn.elrozo.student.data.light.LightFieldOption
import cn.elrozo.student.data.light.LightGroup
import cn.elrozo.student.data.light.LightGroupEngine
import cn.elrozo.student.data.light.LightJudgeStatus
import cn.elrozo.student.data.light.LightPreferencesStore
import cn.elrozo.student.data.light.LightProvince
import cn.elrozo.student.data.light.LightQuestion
import cn.elrozo.student.data.light.LightRepository
import cn.elrozo.student.data.practical.PracticalField
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.practical.PracticalSelectionStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * When initialFieldId is non-blank it takes precedence over the field stored in selectionStore
 * during initialization.
 */
class LightGroupViewModel(
    val repository: LightRepository,
    private val preferencesStore: LightPreferencesStore,
    val selectionStore: PracticalSelectionStore,
    private val initialFieldId: String
) : ViewModel() {
    /**
     * Single source of UI state; writers use update so each change copies the whole state instead
     * of mutating parts of it.
     */
    val mutableState = MutableStateFlow(LightGroupUiState())
    val state: StateFlow<LightGroupUiState> = mutableState.asStateFlow()

    /**
     * Set by the host; while null, questions skip the voice prompt and start their countdown at
     * once.
     */
    private var audioPlayer: LightAudioPlayer? = null

    /**
     * Questions of the group being practised, indexed by state.step; emptied whenever a field
     * starts loading.
     */
    private var activeQuestions: List<LightQuestion> = emptyList()
    private var loadFieldJob: Job? = null
    private var countdownJob: Job? = null
    private var voiceGuardJob: Job? = null
    private var nextQuestionJob: Job? = null
    /**
     * Generation counter compared by every delayed job and player callback before it acts, so only
     * work for the current question takes effect.
     */
    var voiceToken: Int = 0
    /**
     * Ensures only the first of onEnded, onError or the voice guard starts the countdown for a
     * question.
     */
    private var countdownStarted: Boolean = false
    /**
     * Reset to zero at the start of each group and copied into finishCorrectCount when the group
     * ends.
     */
    private var groupCorrectCount: Int = 0
    /**
     * Set once and never cleared, so the finish-convert prompt appears at most once for this
     * ViewModel's lifetime.
     */
    private var finishConvertShownOnce: Boolean = false

    // 轮换键松开的时间戳，以及统计窗口的起点（当前题第一次松开时记录）。
    private val alternationPresses = mutableListOf<Long>()
    /**
     * Zero means no alternation release has been recorded yet for the current question.
     */
    private var alternationWindowFrom: Long = 0L

    /**
     * The theme collector runs for the ViewModel's lifetime alongside the field initialization
     * launched next.
     */
    init {
        viewModelScope.launch {
            preferencesStore.theme.collect { theme ->
                mutableState.update { it.copy(theme = theme) }
            }
        }
        initializeField()
    }

    /**
     * Only swaps the reference; onCleared releases whichever player is attached at that time.
     */
    fun attachAudioPlayer(player: LightAudioPlayer?) {
        audioPlayer = player
    }

    /**
     * Cancels the guard, countdown and next-question jobs and stops playback, leaving playing,
     * step and voiceToken as they are.
     */
    fun onHostPause() {
        clearPracticeTimers()
        audioPlayer?.stop()
    }

    /**
     * State is not changed here; the new theme reaches the UI through the collector started in
     * init.
     */
    fun toggleTheme() {
        val nextMode = state.value.theme.toggled()
        viewModelScope.launch { preferencesStore.setTheme(nextMode) }
    }

    /**
     * Opens the step first, then loads that step's options only when its list is empty and its
     * parent is chosen; for example, opening City with a province selected and no cities loads
     * that province's cities, while a filled list triggers no fetch.
     */
    fun openFieldPicker(step: LightFieldPickerStep) {
        mutableState.update {
            it.copy(
                fieldSelector = it.fieldSelector.copy(
                    activeStep = step
                )
            )
        }
        val selector = state.value.fieldSelector
        when {
            step == LightFieldPickerStep.Province && selector.provinces.isEmpty() -> {
                viewModelScope.launch { loadProvinces() }
            }
            step == LightFieldPickerStep.City &&
                selector.selectedProvinceId.isNotBlank() &&
                selector.cities.isEmpty() -> {
                viewModelScope.launch { loadCities(selector.selectedProvinceId) }
            }
            step == LightFieldPickerStep.Field &&
                selector.selectedCityId.isNotBlank() &&
                selector.fields.isEmpty() -> {
                viewModelScope.launch { loadFields(selector.selectedCityId) }
            }
        }
    }

    /**
     * Hides the picker without touching any selection or loaded lists.
     */
    fun closeFieldPicker() {
        mutableState.update {
            it.copy(fieldSelector = it.fieldSelector.copy(activeStep = null))
        }
    }

    /**
     * Clears the city and field below the new province so none from the old province stays
     * selected, then moves the picker to City; loadCities clears the loading flag set here.
     */
    fun selectProvince(province: LightProvince) {
        mutableState.update {
            it.copy(
                fieldSelector = it.fieldSelector.copy(
                    cities = emptyList(),
                    fields = emptyList(),
                    selectedProvinceId = province.id,
                    selectedCityId = "",
                    selectedFieldId = "",
                    activeStep = LightFieldPickerStep.City,
                    isLoadingOptions = true
                )
            )
        }
        viewModelScope.launch { loadCities(province.id) }
    }

    /**
     * Same reset one level down: the old field is cleared and the picker moves to Field while that
     * city's fields load.
     */
    fun selectCity(city: LightCity) {
        mutableState.update {
            it.copy(
                fieldSelector = it.fieldSelector.copy(
                    fields = emptyList(),
                    selectedCityId = city.id,
                    selectedFieldId = "",
                    activeStep = LightFieldPickerStep.Field,
                    isLoadingOptions = true
                )
            )
        }
        viewModelScope.launch { loadFields(city.id) }
    }

    /**
     * City id and full name are read before the update, and the store writes run in one coroutine,
     * city first and then field; loadFieldData starts at once without waiting for those writes.
     */
    fun selectField(field: LightFieldOption) {
        val currentSelector = state.value.fieldSelector
        val cityId = currentSelector.selectedCityId
        val cityFullName = currentSelector.selectedCityFullName
        mutableState.update {
            it.copy(
                fieldSelector = it.fieldSelector.copy(
                    selectedFieldId = field.id,
                    fallbackFieldTag = field.tag,
                    fallbackFieldName = field.name,
                    activeStep = null
                )
            )
        }
        viewModelScope.launch {
            selectionStore.selectCity(cityId, cityFullName)
            selectionStore.select("k3", PracticalField(field.id, field.name, field.tag))
        }
        loadFieldData(field.id)
    }

    /**
     * Only hides the dialog; promptedEmptyFieldId still holds the field already prompted for.
     */
    fun dismissEmptyFieldDialog() {
        mutableState.update { it.copy(showEmptyFieldDialog = false) }
    }

    /**
     * A blank field id means nothing was resolved yet, so the whole initialization chain runs
     * again; otherwise only that field's data reloads.
     */
    fun retry() {
        val selectedFieldId = state.value.fieldSelector.selectedFieldId
        if (selectedFieldId.isBlank()) {
            initializeField()
        } else {
            loadFieldData(selectedFieldId)
        }
    }

    /**
     * 切换到刚上传的考场，同时同步省、市选择。
     */
    fun applyUploadedField(fieldId: String, fieldName: String, provinceId: String, cityId: String) {
        // Without a field id there is nothing to switch to, so the current selection is reloaded
        // instead.
        if (fieldId.isBlank()) {
            retry()
            return
        }
        viewModelScope.launch {
            val current = state.value.fieldSelector
            // A blank province or city argument keeps the current selection for that level.
            val province = provinceId.ifBlank { current.selectedProvinceId }
            val city = cityId.ifBlank { current.selectedCityId }
            // The uploaded field shows at once under its uploaded name; the city's fields then give its tag.
            mutableState.update {
                it.copy(
                    fieldSelector = it.fieldSelector.copy(
                        selectedProvinceId = province,
                        selectedCityId = city,
                        selectedFieldId = fieldId,
                        fallbackFieldTag = fieldName.ifBlank { "考场" },
                        fallbackFieldName = fieldName,
                        activeStep = null
                    )
                )
            }
            // loadFieldData launches its own job and returns at once, so the questions load while
            // the option lists below are fetched.
            loadFieldData(fieldId)
            // loadCities and loadFields suspend in turn, so the fields list read next belongs to
            // the chosen city; with a blank city the previous list stays.
            if (province.isNotBlank()) loadCities(province)
            if (city.isNotBlank()) loadFields(city)
            val matched: LightFieldOption? = state.value.fieldSelector.fields.find { it.id == fieldId }
            // The tag and name from the fetched option win; without a match, a blank uploaded name
            // falls back to the same placeholder for both.
            val tag = matched?.tag ?: fieldName.ifBlank { "考场" }
            val name = matched?.name ?: fieldName.ifBlank { tag }
            mutableState.update {
                it.copy(fieldSelector = it.fieldSelector.copy(fallbackFieldTag = tag, fallbackFieldName = name))
            }
            // The bank's city is stored before the field; a failed store write is ignored, as state is
            // already set and field data still loads.
            selectFieldWithCity(
                this@LightGroupViewModel,
                city,
                state.value.fieldSelector.selectedCityFullName,
                matched ?: LightFieldOption(fieldId, name, tag)
            )
        }
    }

    /**
     * The isRepairingVoice flag stops a second repair from starting while one runs, and any
     * earlier message is cleared first.
     */
    fun repairMissingVoices() {
        val fieldId = state.value.fieldSelector.selectedFieldId
        if (fieldId.isBlank() || state.value.isRepairingVoice) return
        mutableState.update {
            it.copy(
                isRepairingVoice = true,
                repairMessage = null
            )
        }
        viewModelScope.launch {
            // Any exception from the repository ends up in onFailure; on success the field reloads
            // so the new voice URLs and missingVoiceCount show.
            runCatching { repository.repairFieldVoices(fieldId) }
                .onSuccess { result ->
                    mutableState.update {
                        it.copy(
                            isRepairingVoice = false,
                            repairMessage = result.message
                        )
                    }
                    // 补齐成功后重新加载题库，拿到新的语音地址。
                    loadFieldData(fieldId)
                }
                .onFailure { error ->
                    mutableState.update {
                        it.copy(
                            isRepairingVoice = false,
                            repairMessage = error.message.orEmpty().ifBlank { "语音补齐失败，请稍后重试" }
                        )
                    }
                }
        }
    }

    /**
     * A random group is rebuilt from the current lights on every pick and replaces the random
     * entry in groups, so the list shows the generated questions.
     */
    fun selectGroup(group: LightGroup) {
        val selectedGroup = if (group.isRandom) {
            LightGroupEngine.buildRandomGroup(state.value.lights).also { generated ->
                mutableState.update { current ->
                    current.copy(
                        groups = current.groups.map { if (it.isRandom) generated else it }
                    )
                }
            }
        } else {
            group
        }
        // An empty group returns before anything is stopped, so a practice already running carries
        // on.
        if (selectedGroup.questions.isEmpty()) return
        // Clears the selection and alternation pulse and bumps voiceToken so nothing from a
        // previous run can fire into the new one.
        stopActivePractice(resetSelection = true, resetPulse = true)
        activeQuestions = selectedGroup.questions
        groupCorrectCount = 0
        mutableState.update {
            it.copy(
                currentGroupId = selectedGroup.id,
                playing = true,
                step = 0,
                totalSteps = selectedGroup.questions.size,
                answered = false,
                resultPopup = null,
                finishConvertVisible = false
            )
        }
        // The step was set to 0 in the update above, so the first question starts.
        startCurrentQuestion()
    }

    fun dismissFinishConvert() {
        mutableState.update { it.copy(finishConvertVisible = false) }
    }

    /**
     * Taps are ignored between judging and the next question; outside a run the lights can be
     * toggled freely.
     */
    fun onLightToggle(lightId: Int) {
        val current = state.value
        if (current.playing && current.answered) return
        // The alternation light is never toggled through this path.
        if (lightId == LightGroupEngine.LIGHT_ALTERNATION) return

        mutableState.update {
            it.copy(selectedLights = LightGroupEngine.toggleLightSelection(current.selectedLights, lightId))
        }
    }

    /**
     * Pressing alternation drops any lights in EXCLUSIVE_LIGHTS from the selection, mirroring the
     * rule that keeps them apart.
     */
    fun onAlternationPress() {
        val current = state.value
        if (current.playing && current.answered) return
        mutableState.update {
            it.copy(
                alternationPressed = true,
                selectedLights = current.selectedLights.filterNot { id -> id in LightGroupEngine.EXCLUSIVE_LIGHTS }
            )
        }
    }

    /**
     * Releases count only after a press; during a run the first release opens the window, and
     * later releases are logged only within the question's limit. For example, with a 5 s limit
     * and the window opened at t=1000, a release at 5500 is logged (4500 ≤ 5000) and one at 6500
     * is not.
     */
    fun onAlternationRelease() {
        if (!state.value.alternationPressed) return
        if (state.value.playing) {
            val now = System.currentTimeMillis()
            if (alternationWindowFrom == 0L) alternationWindowFrom = now
            val limitMs = currentQuestionLimitingMs()
            if (now - alternationWindowFrom <= limitMs) {
                alternationPresses += now
            }
        }
        // The pulse increments on every release, whether or not a run is active.
        mutableState.update {
            it.copy(
                alternationPressed = false,
                alternationPulse = it.alternationPulse + 1
            )
        }
    }

    /**
     * Resolves the starting field in order: province from the city id, cities only if that
     * province exists in the fetched list, and fields only if the city exists in its list. A
     * failed fetch becomes an empty list, which leaves every level below it blank.
     */
    private fun initializeField() {
        viewModelScope.launch {
            mutableState.update { it.copy(isLoading = true, error = null) }
            val practical = runCatching { selectionStore.selection.first() }
                .getOrDefault(PracticalSelection())
            // initialFieldId wins; otherwise the stored field id is used, and it may be blank.
            val effectiveFieldId = initialFieldId.ifBlank { practical.k3Field?.id.orEmpty() }
            val cityId = practical.cityId.ifBlank { PracticalSelectionStore.DEFAULT_CITY_ID }
            val provinceId = LightRepository.resolveProvinceId(cityId)
            val provinces = runCatching { repository.provinces() }.getOrDefault(emptyList())
            // The resolved province id is kept only when the fetched provinces contain it;
            // otherwise it is blank and no cities are fetched.
            val selectedProvinceId = provinceId.takeIf { id -> provinces.any { it.id == id } }.orEmpty()
            val cities = if (selectedProvinceId.isBlank()) {
                emptyList()
            } else {
                runCatching { repository.cities(selectedProvinceId) }.getOrDefault(emptyList())
            }
            val selectedCityId = cityId.takeIf { id -> cities.any { it.id == id } }.orEmpty()
            val fields = if (selectedCityId.isBlank()) {
                emptyList()
            } else {
                runCatching { repository.fields(selectedCityId, selectedProvinceId) }.getOrDefault(emptyList())
            }
            // With a known id, a field always results: the fetched option, else the stored field
            // if its id matches, else a placeholder carrying that id.
            val selectedField = if (effectiveFieldId.isNotBlank()) {
                fields.firstOrNull { it.id == effectiveFieldId }
                    ?: practical.k3Field?.takeIf { it.id == effectiveFieldId }?.let { LightFieldOption(it.id, it.title, it.tag) }
                    ?: LightFieldOption(id = effectiveFieldId, name = "考场", tag = "考场")
            } else {
                // With no id, the first fetched field is chosen and stored; a failed store write
                // is swallowed.
                fields.firstOrNull()?.also {
                    runCatching { selectionStore.select("k3", PracticalField(it.id, it.name, it.tag)) }
                }
            }

            // Builds a fresh selector, so fields not passed here, such as activeStep and
            // isLoadingOptions, return to their defaults.
            mutableState.update {
                it.copy(
                    fieldSelector = LightFieldSelectorState(
                        selectedProvinceId = selectedProvinceId,
                        selectedCityId = selectedCityId,
                        selectedFieldId = selectedField?.id.orEmpty(),
                        fallbackFieldTag = selectedField?.tag.orEmpty(),
                        fallbackFieldName = selectedField?.name.orEmpty(),
                        provinces = provinces,
                        cities = cities,
                        fields = fields
                    )
                )
            }
            // With no field at all, the picker opens at Province when no province resolved, or at
            // City otherwise, and loading ends with a prompt message.
            selectedField?.let { loadFieldData(it.id) } ?: mutableState.update {
                it.copy(
                    fieldSelector = it.fieldSelector.copy(
                        activeStep = if (selectedProvinceId.isBlank()) LightFieldPickerStep.Province else LightFieldPickerStep.City
                    ),
                    isLoading = false,
                    emptyMessage = "请先在上方选择科目三考场"
                )
            }
        }
    }

    /**
     * Unlike cities and fields, provinces set the loading flag themselves, because openFieldPicker
     * does not set it.
     */
    private suspend fun loadProvinces() {
        mutableState.update { it.copy(fieldSelector = it.fieldSelector.copy(isLoadingOptions = true)) }
        val data = runCatching { repository.provinces() }.getOrDefault(emptyList())
        mutableState.update {
            it.copy(fieldSelector = it.fieldSelector.copy(provinces = data, isLoadingOptions = false))
        }
    }

    /**
     * A failed fetch shows as an empty list; the loading flag clears either way.
     */
    private suspend fun loadCities(provinceId: String) {
        val data = runCatching { repository.cities(provinceId) }.getOrDefault(emptyList())
        mutableState.update {
            it.copy(fieldSelector = it.fieldSelector.copy(cities = data, isLoadingOptions = false))
        }
    }

    /**
     * The province id is read from state at call time, so it reflects any update made just before
     * the call.
     */
    private suspend fun loadFields(cityId: String) {
        val provinceId = state.value.fieldSelector.selectedProvinceId
        val data = runCatching { repository.fields(cityId, provinceId) }.getOrDefault(emptyList())
        mutableState.update {
            it.copy(fieldSelector = it.fieldSelector.copy(fields = data, isLoadingOptions = false))
        }
    }

    /**
     * Cancels the previous load so an earlier field's result cannot land after this one, stops any
     * practice, and clears the shown data before fetching.
     */
    fun loadFieldData(fieldId: String) {
        loadFieldJob?.cancel()
        stopActivePractice(resetSelection = true, resetPulse = true)
        activeQuestions = emptyList()
        mutableState.update {
            it.copy(
                isLoading = true,
                error = null,
                emptyMessage = null,
                lights = emptyList(),
                groups = emptyList(),
                noticeLines = emptyList(),
                currentGroupId = "",
                resultPopup = null
            )
        }
        loadFieldJob = viewModelScope.launch {
            // The three requests run in parallel, each wrapped so that one failing does not cancel
            // the others; only a question failure shows an error, while answers default to empty
            // and info to null.
            val lightsDeferred = async { runCatching { repository.questions(fieldId) } }
            val answersDeferred = async { runCatching { repository.answers(fieldId) } }
            val infoDeferred = async { runCatching { repository.info(fieldId) } }
            val lightsResult = lightsDeferred.await()
            val answers = answersDeferred.await().getOrDefault(emptyList())
            val infoResult = infoDeferred.await()
            val info = infoResult.getOrNull()
            val noticeLines = parseNoticeLines(info?.notice.orEmpty())

            lightsResult.onSuccess { lights ->
                if (lights.isEmpty()) {
                    mutableState.update {
                        // Prompts only when this field differs from the last one prompted. For
                        // example, empty A prompts, reloading A does not, then empty B prompts,
                        // and A prompts again.
                        val shouldPrompt = fieldId.isNotBlank() && it.promptedEmptyFieldId != fieldId
                        it.copy(
                            isLoading = false,
                            emptyMessage = "当前考场暂未收录灯光题库",
                            showEmptyFieldDialog = shouldPrompt,
                            promptedEmptyFieldId = if (shouldPrompt) fieldId else it.promptedEmptyFieldId,
                            lights = emptyList(),
                            groups = emptyList(),
                            answerList = answers,
                            noticeLines = noticeLines,
                            lightInfo = info,
                            missingVoiceCount = 0
                        )
                    }
                } else {
                    // Groups are built only when questions exist, so the empty branch above leaves
                    // none to pick.
                    val groups = LightGroupEngine.buildGroups(fieldId, lights)
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            emptyMessage = null,
                            showEmptyFieldDialog = false,
                            lights = lights,
                            groups = groups,
                            answerList = answers,
                            noticeLines = noticeLines,
                            lightInfo = info,
                            // 缺少语音地址的题目数。
                            missingVoiceCount = lights.count { it.voiceUrl.isBlank() }
                        )
                    }
                }
            }
            // The lights and groups were already cleared before the fetch, so a failure leaves
            // them empty alongside the error.
            lightsResult.onFailure { error ->
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        error = error.message.orEmpty().ifBlank { "灯光题库加载失败，请重试" },
                        answerList = answers,
                        noticeLines = noticeLines,
                        lightInfo = info
                    )
                }
            }
        }
    }

    /**
     * Timers are cleared and the token bumped before any lookup; if the step is past the list, the
     * method returns with per-question state reset and nothing scheduled.
     */
    private fun startCurrentQuestion() {
        clearPracticeTimers()
        voiceToken += 1
        val token = voiceToken
        countdownStarted = false
        alternationPresses.clear()
        alternationWindowFrom = 0L
        mutableState.update {
            it.copy(
                alternationPressed = false,
                answered = false,
                resultPopup = null
            )
        }
        val question = activeQuestions.getOrNull(state.value.step) ?: return
        val player = audioPlayer
        // Without a voice URL or a player, the countdown starts straight away with the new token.
        if (question.voiceUrl.isBlank() || player == null) {
            startCountDown(token)
            return
        }
        // The player hands back the token it was given, and startCountDown compares it with
        // voiceToken to ignore callbacks from earlier questions.
        player.play(
            url = question.voiceUrl,
            token = token,
            onEnded = { completedToken -> startCountDown(completedToken) },
            onError = { failedToken -> startCountDown(failedToken) }
        )
        // 语音迟迟没有回调时，兜底开始倒计时。
        voiceGuardJob = viewModelScope.launch {
            // Starts after play, so if neither callback comes within VOICE_GUARD_MS the countdown
            // still begins; an earlier callback cancels this job inside startCountDown.
            delay(VOICE_GUARD_MS)
            startCountDown(token)
        }
    }

    private fun startCountDown(token: Int) {
        // A stale token, a countdown already started, an answered question or a stopped run each
        // make this a no-op.
        if (token != voiceToken || countdownStarted || state.value.answered || !state.value.playing) return
        countdownStarted = true
        voiceGuardJob?.cancel()
        // Limit in seconds; a missing question or a value of zero or less uses DEFAULT_LIMITING.
        val limit = activeQuestions.getOrNull(state.value.step)?.limiting?.takeIf { it > 0 } ?: LightGroupEngine.DEFAULT_LIMITING
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            delay(limit * 1000L)
            // The token is checked again after the delay in case another question started
            // meanwhile.
            if (token == voiceToken) {
                finishQuestion()
            }
        }
    }

    /**
     * Reached from the countdown or directly from the UI; the answered and playing guard makes a
     * second call for the same question do nothing.
     */
    fun finishQuestion() {
        val current = state.value
        if (current.answered || !current.playing) return
        // Timers go first so a pending countdown cannot call this again during feedback.
        clearPracticeTimers()
        val question = activeQuestions.getOrNull(current.step) ?: return
        val windowMs = currentQuestionLimitingMs()
        // The engine counts the logged releases within the window, using the same limit that
        // onAlternationRelease used.
        val alternationClicks = LightGroupEngine.countAlternationPresses(alternationPresses, alternationWindowFrom, windowMs)
        val result = LightGroupEngine.judgeAnswer(
            selected = current.selectedLights,
            answer = question.answer,
            answerList = current.answerList,
            alternationCount = alternationClicks,
            alternationCountLimit = question.alternationCountLimit
        )
        val popup = LightResultPopupState(
            status = result.status,
            answerText = LightGroupEngine.formatAnswerText(result.answer),
            pickedText = LightGroupEngine.formatPickedText(result)
        )
        if (result.status == LightJudgeStatus.Correct) {
            groupCorrectCount += 1
        }
        mutableState.update { it.copy(answered = true, resultPopup = popup) }

        // Captured after answering; if a new group or field replaces this run during FEEDBACK_MS,
        // the token changes and the advance is skipped.
        val token = voiceToken
        nextQuestionJob = viewModelScope.launch {
            delay(FEEDBACK_MS)
            if (token == voiceToken) {
                advanceToNextQuestion()
            }
        }
    }

    /**
     * Moving past the last index ends the run and step stays at the last question; for a group of
     * 5, finishing step 4 gives next 5, which is at least 5, so the group ends.
     */
    fun advanceToNextQuestion() {
        val next = state.value.step + 1
        if (next >= activeQuestions.size) {
            alternationPresses.clear()
            alternationWindowFrom = 0L
            // An empty question list never triggers the prompt or uses up its single showing.
            val shouldShowFinishConvert =
                !finishConvertShownOnce && activeQuestions.isNotEmpty()
            if (shouldShowFinishConvert) {
                finishConvertShownOnce = true
            }
            mutableState.update {
                it.copy(
                    playing = false,
                    alternationPressed = false,
                    answered = false,
                    resultPopup = null,
                    finishCorrectCount = groupCorrectCount,
                    finishTotalCount = activeQuestions.size,
                    finishConvertVisible = shouldShowFinishConvert
                )
            }
            return
        }
        mutableState.update {
            it.copy(
                step = next,
                resultPopup = null
            )
        }
        startCurrentQuestion()
    }

    /**
     * Stops timers and audio and bumps the token, but leaves step and activeQuestions untouched;
     * callers reset those when needed.
     */
    private fun stopActivePractice(resetSelection: Boolean, resetPulse: Boolean) {
        clearPracticeTimers()
        audioPlayer?.stop()
        voiceToken += 1
        countdownStarted = false
        alternationPresses.clear()
        alternationWindowFrom = 0L
        mutableState.update {
            it.copy(
                playing = false,
                selectedLights = if (resetSelection) emptyList() else it.selectedLights,
                alternationPressed = false,
                alternationPulse = if (resetPulse) 0 else it.alternationPulse,
                answered = false,
                resultPopup = null
            )
        }
    }

    /**
     * Nulls each job after cancelling, so no completed or cancelled job is kept.
     */
    private fun clearPracticeTimers() {
        voiceGuardJob?.cancel()
        voiceGuardJob = null
        countdownJob?.cancel()
        countdownJob = null
        nextQuestionJob?.cancel()
        nextQuestionJob = null
    }

    /**
     * Limit in milliseconds for the current step; for example, limiting 5 gives 5000, while zero,
     * a negative value or no question gives DEFAULT_LIMITING times 1000.
     */
    private fun currentQuestionLimitingMs(): Long {
        val current = state.value
        val question = activeQuestions.getOrNull(current.step)
        return ((question?.limiting?.takeIf { it > 0 } ?: LightGroupEngine.DEFAULT_LIMITING) * 1000L)
    }

    /**
     * viewModelScope cancels the jobs as well; the player is not tied to that scope, so it is
     * released and dropped here.
     */
    override fun onCleared() {
        clearPracticeTimers()
        audioPlayer?.release()
        audioPlayer = null
        super.onCleared()
    }

    companion object {
        /**
         * How long to wait for a voice callback before counting down anyway, and how long the
         * result popup stays before the next question.
         */
        private const val VOICE_GUARD_MS = 10_000L
        private const val FEEDBACK_MS = 2_000L

        /**
         * The factory's initializer builds the ViewModel from the given arguments, passed
         * unchanged, including initialFieldId.
         */
        fun factory(
            repository: LightRepository,
            preferencesStore: LightPreferencesStore,
            selectionStore: PracticalSelectionStore,
            initialFieldId: String
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                LightGroupViewModel(repository, preferencesStore, selectionStore, initialFieldId)
            }
        }
    }
}
