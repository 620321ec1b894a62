/*
 * Sets the produced state's value to the given selection, so readers of that state see it.
 */
package cn.elrozo.student.ui.main

import androidx.compose.runtime.ProduceStateScope
import cn.elrozo.student.data.practical.PracticalSelection

private fun ProduceStateScope<PracticalSelection>.publishStudySelection(
    selection: PracticalSelection,
) {
    value = selection
}
