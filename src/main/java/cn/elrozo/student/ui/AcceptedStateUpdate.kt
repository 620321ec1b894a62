package cn.elrozo.student.ui

import androidx.compose.runtime.ProduceStateScope

private class AcceptedStateUpdate(
    private val scope: ProduceStateScope<Boolean>,
) {
    suspend operator fun invoke(accepted: Boolean) {
        // Replaces the produced State value, so readers recompose with the newest flag.
        scope.value = accepted
    }
}
