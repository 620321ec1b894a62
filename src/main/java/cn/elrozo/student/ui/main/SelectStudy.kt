/*
 * Records the chosen study in the store, passing along the driver taken from the current selection
 * state.
 */
package cn.elrozo.student.ui.main

import androidx.compose.runtime.State
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.practical.PracticalSelectionStore

suspend fun selectStudy(
    store: PracticalSelectionStore,
    selected: String,
    studySelection: State<PracticalSelection>,
) {
    store.selectStudy(selected, studySelection.value.driver)
}
