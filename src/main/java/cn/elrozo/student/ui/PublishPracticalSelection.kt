/*
 * Publishes a PracticalSelection as the enclosing produceState's current value, so composables
 * reading it recompose.
 */
package cn.elrozo.student.ui

import androidx.compose.runtime.ProduceStateScope
import cn.elrozo.student.data.practical.PracticalSelection

internal fun ProduceStateScope<PracticalSelection>.publishPracticalSelection(selection: PracticalSelection) {
    value = selection
}
