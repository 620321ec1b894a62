/*
 * Feeds each emission of the session store's flow into a Compose produceState scope, so the
 * composable holds the latest AuthSession, or null whenever the flow emits null.
 */
package cn.elrozo.student.ui

import androidx.compose.runtime.ProduceStateScope
import cn.elrozo.student.core.di.AppContainer
import cn.elrozo.student.data.session.AuthSession
import kotlinx.coroutines.flow.collectLatest

private class SessionStateCollector(
    private val container: AppContainer,
) {
    suspend operator fun invoke(scope: ProduceStateScope<AuthSession?>) {
        // A new SessionStateUpdate is built for every emission, and it holds only the scope.
        container.sessionStore.session.collectLatest { session ->
            SessionStateUpdate(scope)(session)
        }
    }
}

private class SessionStateUpdate(
    private val scope: ProduceStateScope<AuthSession?>,
) {
    suspend operator fun invoke(session: AuthSession?) {
        scope.value = session
    }
}
