package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightFieldOption
import cn.elrozo.student.data.practical.PracticalField

/**
 * The city write is attempted before the field write.
 */
internal suspend fun selectFieldWithCity(
    model: LightGroupViewModel,
    cityId: String,
    cityName: String,
    option: LightFieldOption,
) {
    // Failures of either store call are swallowed; the field is selected even if the city update fails.
    if (cityId.isNotBlank() && cityName.isNotBlank()) {
        // The city is only stored when both id and name are non-blank.
        runCatching { model.selectionStore.selectCity(cityId, cityName) }
    }
    // The field is always stored under "k3", whatever city was passed.
    runCatching { model.selectionStore.select("k3", PracticalField(option.id, option.name, option.tag)) }
}
