/*
 * Copies each value of the privacy-consent accepted flow into a Compose produceState scope, so the
 * observing composable recomposes when it changes.
 */
package cn.elrozo.student.ui

import androidx.compose.runtime.ProduceStateScope
import cn.elrozo.student.core.di.AppContainer
import kotlinx.coroutines.flow.collectLatest

private class AcceptedStateCollector(
    private val container: AppContainer,
) {
    suspend operator fun invoke(scope: ProduceStateScope<Boolean>) {
        // Only the newest value matters, and collectLatest drops work for superseded emissions.
        container.privacyConsentStore.accepted.collectLatest { accepted ->
            AcceptedStateUpdate(scope)(accepted)
        }
    }
}

private class AcceptedStateUpdate(
    private val scope: ProduceStateScope<Boolean>,
) {
    suspend operator fun invoke(accepted: Boolean) {
        scope.value = accepted
    }
}
