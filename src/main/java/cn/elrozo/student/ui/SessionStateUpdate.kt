package cn.elrozo.student.ui

import androidx.compose.runtime.ProduceStateScope
import cn.elrozo.student.data.session.AuthSession

private class SessionStateUpdate(
    private val scope: ProduceStateScope<AuthSession>,
) {
    suspend operator fun invoke(session: AuthSession) {
        // Replaces the produced State value, so readers recompose with the newest session.
        scope.value = session
    }
}
