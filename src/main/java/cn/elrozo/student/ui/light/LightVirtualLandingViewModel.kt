/*
 * Runs a three-step province, city and exam-field picker and the purchase check for a lighting
 * simulation at the chosen field. On creation it restores the saved city and field from the
 * selection store, loads the province, city and field lists from the repository, then fetches info
 * for the chosen field. Every change goes through one MutableStateFlow, exposed read-only as
 * state. Picker actions update the selector and launch list loads. Info fetches and payment polls
 * each keep one Job that a newer call cancels, and a result is applied only while the state's
 * fieldId still matches the requested one.
 */
package cn.elrozo.student.ui.light

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.light.LightCity
import cn.elrozo.student.data.light.LightFieldOption
import cn.elrozo.student.data.light.LightGroupEngine
import cn.elrozo.student.data.light.LightProvince
import cn.elrozo.student.data.light.LightRepository
import cn.elrozo.student.data.practical.PracticalField
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.practical.PracticalSelectionStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LightVirtualLandingViewModel(
    private val repository: LightRepository,
    internal val selectionStore: PracticalSelectionStore,
    private val initialFieldId: String,
) : ViewModel() {
    /**
     * Changes go through update {}, so coroutines finishing out of order each copy from the latest
     * value rather than overwriting one another.
     */
    private val mutableState = MutableStateFlow(LightVirtualLandingUiState())
    val state: StateFlow<LightVirtualLandingUiState> = mutableState.asStateFlow()

    /**
     * Handles to the latest info fetch and the latest payment poll. Starting a new one cancels the
     * old, so at most one of each runs.
     */
    private var infoJob: Job? = null
    private var pollJob: Job? = null

    /**
     * Restoring begins as soon as the view model is built, so state holds default values until
     * that coroutine finishes.
     */
    init { initializeField() }

    /**
     * Opening a step also hides the buy sheet. The checks read mutableState.value after the
     * update, so they see the new step. A list loads only when it is empty, and cities or fields
     * only when a parent id is already chosen. For example, opening City with no province selected
     * sets the step but loads nothing.
     */
    fun openFieldPicker(step: LightFieldPickerStep) = mutableState.update {
        it.copy(fieldSelector = it.fieldSelector.copy(activeStep = step), sheetVisible = false)
    }.also { mutableState.value.let { latest ->
        val selector = latest.fieldSelector
        if (step == LightFieldPickerStep.Province && selector.provinces.isEmpty()) viewModelScope.launch { loadProvinces() }
        if (step == LightFieldPickerStep.City && selector.selectedProvinceId.isNotBlank() && selector.cities.isEmpty()) viewModelScope.launch { loadCities(selector.selectedProvinceId) }
        if (step == LightFieldPickerStep.Field && selector.selectedCityId.isNotBlank() && selector.fields.isEmpty()) viewModelScope.launch { loadFields(selector.selectedCityId) }
    } }

    fun closeFieldPicker() = mutableState.update { it.copy(fieldSelector = it.fieldSelector.copy(activeStep = null)) }

    /**
     * Choosing a province clears the chosen city and field and both child lists, so no stale
     * children remain. It then moves to the City step with the loading flag set before cities are
     * fetched.
     */
    fun selectProvince(province: LightProvince) = mutableState.update {
        it.copy(fieldSelector = it.fieldSelector.copy(selectedProvinceId = province.id, selectedCityId = "", selectedFieldId = "", activeStep = LightFieldPickerStep.City, cities = emptyList(), fields = emptyList(), isLoadingOptions = true))
    }.also { viewModelScope.launch { loadCities(province.id) } }

    /**
     * Same pattern one level down: the field and field list are reset, and the Field step shows
     * loading until loadFields finishes.
     */
    fun selectCity(city: LightCity) = mutableState.update {
        it.copy(fieldSelector = it.fieldSelector.copy(selectedCityId = city.id, selectedFieldId = "", activeStep = LightFieldPickerStep.Field, fields = emptyList(), isLoadingOptions = true))
    }.also { viewModelScope.launch { loadFields(city.id) } }

    /**
     * City id and name are captured before the update. Saving to the store runs in its own
     * coroutine with errors swallowed, so a store failure never blocks the info refresh. The city
     * is saved only when both id and name are non-blank.
     */
    fun selectField(field: LightFieldOption) {
        val selector = state.value.fieldSelector
        val cityId = selector.selectedCityId
        val cityName = selector.selectedCityFullName
        mutableState.update {
            it.copy(fieldSelector = it.fieldSelector.copy(selectedFieldId = field.id, fallbackFieldTag = field.tag, fallbackFieldName = field.name, activeStep = null), sheetVisible = false)
        }
        viewModelScope.launch {
            if (cityId.isNotBlank() && cityName.isNotBlank()) runCatching { selectionStore.selectCity(cityId, cityName) }
            runCatching { selectionStore.select("k3", PracticalField(field.id, field.name, field.tag)) }
        }
        refreshInfo(field.id)
    }

    /**
     * Does nothing when no field is selected.
     */
    fun refreshCurrentInfo() {
        val fieldId = state.value.fieldId
        if (fieldId.isNotBlank()) refreshInfo(fieldId)
    }

    /**
     * Order matters. A running payment confirmation ignores the tap. Then a missing field,
     * unloaded info and a missing lesson each raise an alert. An already unlocked field does
     * nothing, and only otherwise is the sheet shown.
     */
    fun openBuySheet(loggedIn: Boolean) {
        val latest = state.value
        if (latest.isConfirmingPaid) return
        when {
            latest.fieldId.isBlank() -> mutableState.update { it.copy(alertMessage = "请先在上方选择科目三考场") }
            !latest.infoReady -> mutableState.update { it.copy(alertMessage = "当前考场信息正在加载，请稍后重试") }
            !latest.hasLesson -> mutableState.update { it.copy(alertMessage = "该考场暂未开通3D灯光模拟课程，敬请期待！") }
            LightGroupEngine.is3DUnlocked(loggedIn, latest.fieldId, latest.info) -> Unit
            else -> mutableState.update { it.copy(sheetVisible = true) }
        }
    }

    fun dismissBuySheet() = mutableState.update { it.copy(sheetVisible = false) }
    fun dismissAlert() = mutableState.update { it.copy(alertMessage = null) }

    /**
     * Needs login and a selected field, otherwise it returns at once. It makes up to five tries
     * with 1.5 s between them and no wait after the last, so about 6 s of delay at most. It passes
     * true as the login flag to the unlock check because login was already verified.
     * isConfirmingPaid is cleared after the loop, and onUnlocked runs only when a fetch reported
     * the field unlocked.
     */
    fun pollUnlockAfterPayment(loggedIn: Boolean, onUnlocked: (fieldId: String) -> Unit) {
        val fieldId = state.value.fieldId
        if (!loggedIn || fieldId.isBlank()) return
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            mutableState.update { it.copy(isConfirmingPaid = true, sheetVisible = false) }
            var unlocked = false
            for (index in 0 until 5) {
                // A failed fetch still uses up one of the five tries.
                val info = runCatching { repository.info(fieldId) }.getOrNull()
                // A response is written to state only if the user has not switched fields during
                // the wait.
                if (info != null && state.value.fieldId == fieldId) {
                    mutableState.update { it.copy(info = info, isLoadingInfo = false, error = null) }
                    if (LightGroupEngine.is3DUnlocked(true, fieldId, info)) {
                        unlocked = true
                        break
                    }
                }
                if (index < 4) delay(1_500)
            }
            mutableState.update { it.copy(isConfirmingPaid = false) }
            if (unlocked) onUnlocked(fieldId)
        }
    }

    /**
     * Sources are tried in order: an explicit initialFieldId beats the saved field, and the saved
     * city beats the default city. The province comes from the city id and is kept only if it
     * appears in the loaded provinces. The city is kept only if it appears in that province's
     * cities. Any blank link leaves the later lists empty, and repository failures give empty
     * lists.
     */
    private fun initializeField() {
        viewModelScope.launch {
            val selection = runCatching { selectionStore.selection.first() }.getOrElse { PracticalSelection() }
            val savedFieldId = initialFieldId.ifBlank { selection.k3Field?.id.orEmpty() }
            val savedCityId = selection.cityId.ifBlank { PracticalSelectionStore.DEFAULT_CITY_ID }
            val provinceId = LightRepository.resolveProvinceId(savedCityId)
            val provinces = runCatching { repository.provinces() }.getOrDefault(emptyList())
            val selectedProvinceId = provinceId.takeIf { id -> provinces.any { it.id == id } }.orEmpty()
            val cities = if (selectedProvinceId.isBlank()) emptyList() else runCatching { repository.cities(selectedProvinceId) }.getOrDefault(emptyList())
            val selectedCityId = savedCityId.takeIf { id -> cities.any { it.id == id } }.orEmpty()
            val fields = if (selectedCityId.isBlank()) emptyList() else runCatching { repository.fields(selectedCityId) }.getOrDefault(emptyList())
            // With a saved id, the field is taken from the loaded options first, then from the
            // stored field, then from a placeholder with generic labels so the id still drives the
            // info fetch. With no saved id, the first listed field is used, or null if the list is
            // empty.
            val selectedField = if (savedFieldId.isNotBlank()) fields.firstOrNull { it.id == savedFieldId } ?: selection.k3Field?.takeIf { it.id == savedFieldId }?.let { LightFieldOption(it.id, it.title, it.tag) } ?: LightFieldOption(savedFieldId, "考场", "考场") else fields.firstOrNull()
            mutableState.update {
                it.copy(fieldSelector = LightFieldSelectorState(provinces, cities, fields, selectedProvinceId, selectedCityId, selectedField?.id.orEmpty(), selectedField?.tag.orEmpty(), selectedField?.name.orEmpty()))
            }
            // With no field, the loading flag is cleared so the screen does not wait forever.
            if (selectedField != null) refreshInfo(selectedField.id) else mutableState.update { it.copy(isLoadingInfo = false) }
        }
    }

    /**
     * Cancels any earlier fetch before starting. A result is applied only if its field is still
     * current. Cancellation is not reported as an error, and a blank error message is replaced by
     * a fixed fallback text.
     */
    private fun refreshInfo(fieldId: String) {
        infoJob?.cancel()
        mutableState.update { it.copy(isLoadingInfo = true, error = null) }
        infoJob = viewModelScope.launch {
            runCatching { repository.info(fieldId) }.onSuccess { info ->
                if (state.value.fieldId == fieldId) mutableState.update { it.copy(isLoadingInfo = false, info = info, error = null) }
            }.onFailure { error ->
                if (error !is CancellationException && state.value.fieldId == fieldId) mutableState.update { it.copy(isLoadingInfo = false, error = error.message.orEmpty().ifBlank { "考场灯光信息加载失败" }) }
            }
        }
    }

    /**
     * Sets the loading flag first. A failed fetch gives an empty province list and clears the
     * flag.
     */
    private suspend fun loadProvinces() {
        mutableState.update { it.copy(fieldSelector = it.fieldSelector.copy(isLoadingOptions = true)) }
        val provinces = runCatching { repository.provinces() }.getOrDefault(emptyList())
        mutableState.update { it.copy(fieldSelector = it.fieldSelector.copy(provinces = provinces, isLoadingOptions = false)) }
    }

    /**
     * The result is dropped if the user picked another province meanwhile, so a slow reply cannot
     * replace the current list.
     */
    private suspend fun loadCities(provinceId: String) {
        val cities = runCatching { repository.cities(provinceId) }.getOrDefault(emptyList())
        mutableState.update { if (it.fieldSelector.selectedProvinceId != provinceId) it else it.copy(fieldSelector = it.fieldSelector.copy(cities = cities, isLoadingOptions = false)) }
    }

    /**
     * A failed fetch leaves an empty field list and clears the loading flag.
     */
    private suspend fun loadFields(cityId: String) {
        val fields = runCatching { repository.fields(cityId) }.getOrDefault(emptyList())
        mutableState.update { it.copy(fieldSelector = it.fieldSelector.copy(fields = fields, isLoadingOptions = false)) }
    }

    companion object {
        /**
         * The constructor takes arguments, so the screen must obtain the view model through this
         * factory.
         */
        fun factory(repository: LightRepository, selectionStore: PracticalSelectionStore, initialFieldId: String): ViewModelProvider.Factory = viewModelFactory { initializer { LightVirtualLandingViewModel(repository, selectionStore, initialFieldId) } }
    }
}
