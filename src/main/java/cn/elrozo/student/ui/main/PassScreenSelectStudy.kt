/*
 * Records a study choice in the store for the settled subject, taking the driver from an already
 * loaded selection.
 */
package cn.elrozo.student.ui.main

import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.practical.PracticalSelectionStore

suspend fun passScreenSelectStudy(
    store: PracticalSelectionStore,
    settledSubject: String,
    loaded: PracticalSelection,
) {
    // Only the driver comes from loaded; its other fields are not used.
    store.selectStudy(settledSubject, loaded.driver)
}
