/*
 * Holds the city-picker screen state in a StateFlow and loads provinces from the repository at
 * construction and again on retry. Each load replaces the whole state, so stale provinces or
 * errors do not survive a reload. The selection is a plain province id kept alongside the list,
 * and showCity maps a city id back to its owning province and moves the selection there.
 */
package cn.elrozo.student.ui.school

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import cn.elrozo.student.data.school.SchoolProvince
import cn.elrozo.student.data.school.SchoolRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class SchoolCityViewModel(
    private val repository: SchoolRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow(SchoolCityUiState())
    val state: StateFlow<SchoolCityUiState> = this.mutableState.asStateFlow()

    init {
        load()
    }

    fun retry() {
        load()
    }

    fun selectProvince(provinceId: String) {
        // Any id is accepted, including one absent from provinces.
        mutableState.value = state.value.copy(selectedProvinceId = provinceId)
    }

    fun showCity(cityId: String) {
        val province: SchoolProvince? = state.value.provinces.firstOrNull { candidate: SchoolProvince ->
            candidate.cities.any { it.id == cityId }
        }
        // A city id found in no province leaves the selection unchanged, and a match on the
        // current province skips a redundant state write.
        if (province != null && province.id != state.value.selectedProvinceId) {
            selectProvince(province.id)
        }
    }

    private fun load() {
        // Resetting to defaults shows loading again and clears a previous error before the request
        // starts.
        mutableState.value = SchoolCityUiState()
        viewModelScope.launch {
            runCatching { repository.cities() }
                .onSuccess { provinces ->
                    mutableState.value = SchoolCityUiState(
                        isLoading = false,
                        provinces = provinces,
                        selectedProvinceId = provinces.firstOrNull()?.id ?: ""
                    )
                }
                .onFailure { error ->
                    val message: String = error.message ?: ""
                    // A blank or missing exception message falls back to a fixed text.
                    mutableState.value = SchoolCityUiState(
                        isLoading = false,
                        error = message.ifBlank { "城市列表加载失败" }
                    )
                }
        }
    }

    companion object {
        fun factory(repository: SchoolRepository): ViewModelProvider.Factory {
            val builder: InitializerViewModelFactoryBuilder = InitializerViewModelFactoryBuilder()
            builder.addInitializer(SchoolCityViewModel::class) {
                SchoolCityViewModel(repository = repository)
            }
            return builder.build()
        }
    }
}
