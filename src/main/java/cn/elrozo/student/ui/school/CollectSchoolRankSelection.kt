/*
 * Sets the produced state to the given selection right away, without collecting any stream.
 */
package cn.elrozo.student.ui.school

import androidx.compose.runtime.ProduceStateScope

import cn.elrozo.student.data.practical.PracticalSelection

private suspend fun ProduceStateScope<PracticalSelection?>.collectSchoolRankSelection(
    selection: PracticalSelection,
) {
    value = selection
}
