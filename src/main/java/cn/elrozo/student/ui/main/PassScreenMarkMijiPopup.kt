/*
 * Asks the store to record the popup as shown under todayKey.
 */
package cn.elrozo.student.ui.main

import cn.elrozo.student.data.practical.PracticalSelectionStore

suspend fun passScreenMarkMijiPopup(
    store: PracticalSelectionStore,
    todayKey: String,
) {
    store.markMijiPopupShown(todayKey)
}
