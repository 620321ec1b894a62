/*
 * Holds the province, city and field options of a picker with their selected ids and derives
 * display labels from them. Each label falls back to a fixed placeholder when no option matches.
 */
package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightCity
import cn.elrozo.student.data.light.LightFieldOption
import cn.elrozo.student.data.light.LightProvince

data class LightFieldSelectorState(
    val provinces: List<LightProvince> = emptyList(),
    val cities: List<LightCity> = emptyList(),
    val fields: List<LightFieldOption> = emptyList(),
    val selectedProvinceId: String = "",
    val selectedCityId: String = "",
    val selectedFieldId: String = "",
    val fallbackFieldTag: String = "",
    val fallbackFieldName: String = "",
    val activeStep: LightFieldPickerStep? = null,
    val isLoadingOptions: Boolean = false,
) {
    val provinceLabel: String
        get() = provinces.firstOrNull { it.id == selectedProvinceId }?.name ?: "省"

    val cityLabel: String
        get() = cities.firstOrNull { it.id == selectedCityId }?.label ?: "市"

    /**
     * Uses the matched field's tag, then fallbackFieldTag, then the placeholder if that is blank.
     */
    val fieldLabel: String
        get() = fields.firstOrNull { it.id == selectedFieldId }?.tag
            ?: fallbackFieldTag.ifBlank { "考场" }

    /**
     * With no match this never ends blank, since fieldLabel ends in a placeholder.
     */
    val selectedFieldFullName: String
        get() = fields.firstOrNull { it.id == selectedFieldId }?.name
            ?: fallbackFieldName.ifBlank { fieldLabel }

    val selectedCityFullName: String
        get() = cities.firstOrNull { it.id == selectedCityId }?.fullName.orEmpty()

    val formattedLocationSummary: String
        get() {
            val province = provinces.firstOrNull { it.id == selectedProvinceId }
                ?.name
                ?.takeIf { it.isNotBlank() }
            val city = selectedCityFullName.takeIf { it.isNotBlank() }
            // A label equal to the placeholder counts as no field chosen.
            val field = fieldLabel.takeIf { it.isNotBlank() && it != "考场" }
            // With province "P" and city "C" but no field, this gives "P · C"; with only one part
            // it returns selectedFieldFullName.
            return listOfNotNull(province, city, field)
                .takeIf { it.size >= 2 }
                ?.joinToString(" · ")
                ?: selectedFieldFullName
        }
}
