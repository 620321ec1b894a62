/*
 * Runs the save for one city and calls onBack if it succeeds; if it throws, it clears savingCityId
 * so the user can try again and records the error.
 */
package cn.elrozo.student.ui.school

import androidx.compose.runtime.MutableState
import cn.elrozo.student.data.school.SchoolCity

internal suspend fun runSaveCity(saveCity: suspend (SchoolCity) -> Unit, city: SchoolCity, onBack: () -> Unit, savingCityId: MutableState<String?>, saveError: MutableState<String?>) {
    runCatching { saveCity(city) }.onSuccess { onBack() }.onFailure { error ->
        savingCityId.value = null
        // A null or blank exception message is replaced by a fixed fallback text.
        saveError.value = error.message.orEmpty().ifBlank { "城市保存失败" }
    }
}
