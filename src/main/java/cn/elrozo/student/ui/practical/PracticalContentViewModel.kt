/*
 * Loads one practical lesson for a screen and publishes the outcome through a single state flow.
 * Each load first resets the state, checks the lesson and field identifiers, and asks the purchase
 * repository whether the lesson is owned. It then fetches the "k2" home data for the city, driver
 * and field, and keeps the lesson whose id matches. The locked, error and ready outcomes each
 * replace the whole state with isLoading set to false. The companion factory passes the
 * repositories and identifiers in, and construction starts the first load at once.
 */
package cn.elrozo.student.ui.practical

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.practical.PracticalRepository
import cn.elrozo.student.data.purchase.PurchaseRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PracticalContentViewModel(
    private val practicalRepository: PracticalRepository,
    private val purchaseRepository: PurchaseRepository,
    private val lessonId: String,
    private val cityId: String,
    private val driver: String,
    private val fieldId: String,
) : ViewModel() {
    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val mutableState = MutableStateFlow(PracticalContentUiState())
    val state: StateFlow<PracticalContentUiState> = mutableState.asStateFlow()

    init {
        load()
    }

    /**
     * Starts a new load without cancelling any earlier one, so whichever coroutine finishes last
     * sets the final state.
     */
    fun retry() {
        load()
    }

    private fun load() {
        viewModelScope.launch {
            // Replaces any earlier item or error with the default state while the request runs.
            mutableState.value = PracticalContentUiState()
            runCatching {
                // A failed require throws IllegalArgumentException, which runCatching routes to
                // onFailure with that message.
                require(lessonId.isNotBlank()) { "科二课程标识为空" }
                require(fieldId.isNotBlank()) { "请先选择科二考场" }
                val status = purchaseRepository.status()
                // A lesson that has not been purchased yields null, shown as locked
                if (!status.hasLesson(lessonId)) {
                    return@runCatching null
                }
                val home = practicalRepository.home(
                    "k2",
                    cityId,
                    driver,
                    fieldId,
                )
                // A missing k2Lesson or one with a different id throws, so it reaches onFailure
                // rather than the locked case.
                home.k2Lesson?.takeIf { item -> item.id == lessonId }
                    ?: error("当前考场未返回该科二课程")
            }.onSuccess { item ->
                mutableState.value =
                    when {
                        item == null ->
                            PracticalContentUiState(isLoading = false, requiresPurchase = true)
                        // A lesson with a blank contentUrl is reported as an error instead of
                        // being published as the item.
                        item.contentUrl.isBlank() ->
                            PracticalContentUiState(isLoading = false, error = "科二课程地址为空")
                        else ->
                            PracticalContentUiState(isLoading = false, item = item)
                    }
            }.onFailure { throwable ->
                mutableState.value =
                    PracticalContentUiState(
                        isLoading = false,
                        error = throwable.message.orEmpty().ifBlank { "科二课程加载失败" },
                    )
            }
        }
    }

    companion object {
        fun factory(
            practicalRepository: PracticalRepository,
            purchaseRepository: PurchaseRepository,
            lessonId: String,
            cityId: String,
            driver: String,
            fieldId: String,
        ): ViewModelProvider.Factory = viewModelFactory {
            // The provider calls this initializer only when its store has no instance yet, so the
            // captured arguments apply to that first creation.
            initializer {
                PracticalContentViewModel(
                    practicalRepository = practicalRepository,
                    purchaseRepository = purchaseRepository,
                    lessonId = lessonId,
                    cityId = cityId,
                    driver = driver,
                    fieldId = fieldId,
                )
            }
        }
    }
}
