/*
 * Saves the given practical field as the current selection in the container's practical-selection
 * store, under the fixed key "k3".
 */
package cn.elrozo.student.ui

import cn.elrozo.student.core.di.AppContainer
import cn.elrozo.student.data.practical.PracticalField

internal class PracticalFieldSelection(
    private val container: AppContainer,
    private val field: PracticalField,
) {
    suspend operator fun invoke() {
        container.practicalSelectionStore.select("k3", field)
    }
}
