package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightFieldOption
import cn.elrozo.student.data.practical.PracticalField
import kotlinx.coroutines.flow.update

private suspend fun LightGroupViewModel.applyUploadedField(
    provinceId: String,
    cityId: String,
    fieldName: String,
    fieldId: String,
) {
    val current = state.value.fieldSelector
    // Blank ids keep the current selection, so an upload without a province or city leaves those
    // unchanged.
    val province = provinceId.ifBlank { current.selectedProvinceId }
    val city = cityId.ifBlank { current.selectedCityId }
    val cities = if (province.isBlank()) {
        state.value.fieldSelector.cities
    } else {
        // A failed lookup keeps the lists already shown instead of clearing them.
        runCatching { repository.cities(province) }.getOrElse { state.value.fieldSelector.cities }
    }
    val fields = if (city.isBlank()) {
        state.value.fieldSelector.fields
    } else {
        runCatching { repository.fields(city, province) }.getOrElse { state.value.fieldSelector.fields }
    }
    val matched: LightFieldOption? = fields.find { it.id == fieldId }
    // An unlisted field takes the uploaded name as tag, or "考场" when that is blank.
    val tag = matched?.tag ?: fieldName.ifBlank { "考场" }
    val name = matched?.name ?: fieldName.ifBlank { tag }
    mutableState.update {
        it.copy(
            fieldSelector = it.fieldSelector.copy(
                cities = cities,
                fields = fields,
                selectedProvinceId = province,
                selectedCityId = city,
                selectedFieldId = fieldId,
                fallbackFieldTag = tag,
                fallbackFieldName = name,
            ),
        )
    }
    // A failed store write is ignored; state is already set and field data still loads.
    runCatching {
        selectionStore.select("k3", PracticalField(id = fieldId, title = name, tag = tag))
    }
    loadFieldData(fieldId)
}
