/*
 * Click handler that starts saving one city: it marks that city as saving, clears any earlier
 * error, then launches runSaveCity in the given scope.
 */
package cn.elrozo.student.ui.school

import androidx.compose.runtime.MutableState
import cn.elrozo.student.data.school.SchoolCity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveCityClick(private val city: SchoolCity, private val scope: CoroutineScope, private val savingCityId: MutableState<String?>, private val saveError: MutableState<String?>, private val saveCity: suspend (SchoolCity) -> Unit, private val onBack: () -> Unit) : () -> Unit {
    override fun invoke() {
        // A non-null savingCityId means a save is already running, so repeat clicks are ignored
        // until runSaveCity clears it on failure.
        if (savingCityId.value == null) {
            savingCityId.value = city.id
            saveError.value = null
            scope.launch { runSaveCity(saveCity, city, onBack, savingCityId, saveError) }
        }
    }
}
