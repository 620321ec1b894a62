/*
 * Stores a chosen practical field under the subject that the fields UI state currently holds.
 */
package cn.elrozo.student.ui.main

import androidx.compose.runtime.State

import cn.elrozo.student.data.practical.PracticalField
import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.ui.practical.PracticalFieldsUiState

suspend fun passScreenSelectField(
    store: PracticalSelectionStore,
    field: PracticalField,
    fieldsStateDelegate: State<PracticalFieldsUiState>,
) {
    // The subject is read from the State at call time, so a subject change made after the caller
    // captured this State is still picked up.
    val subject = fieldsStateDelegate.value.subject
    store.select(subject, field)
}
