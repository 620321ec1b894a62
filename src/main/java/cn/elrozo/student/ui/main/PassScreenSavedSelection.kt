/*
 * Pushes a saved selection into a produceState holder, where each call overwrites the previous
 * value so the latest one wins.
 */
package cn.elrozo.student.ui.main

import androidx.compose.runtime.ProduceStateScope

import cn.elrozo.student.data.practical.PracticalSelection

/**
 * 把每个收到的保存选择写入 produceState 的值。
 */
suspend fun passScreenSavedSelection(
    scope: ProduceStateScope<PracticalSelection>,
    selection: PracticalSelection,
) {
    // Readers of the produced state recompose when the new value differs from the current one.
    scope.value = selection
}
