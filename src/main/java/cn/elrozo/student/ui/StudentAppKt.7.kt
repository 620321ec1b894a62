package cn.elrozo.student.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavType
import androidx.navigation.navArgument
import cn.elrozo.student.R
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.ui.legal.LegalDocument

// Parses the "key=value" pairs after '?' in a route; malformed pairs are skipped.
private fun String.routeQuery(): Map<String, String> =
    substringAfter('?', "")
        .split('&')
        .mapNotNull { token ->
            val parts = token.split('=', limit = 2)
            if (parts.size != 2) null else parts[0] to parts[1]
        }
        .toMap()

private fun theoryRouteArguments(): List<NamedNavArgument> {
    return listOf(
        navArgument("subject") { type = NavType.StringType },
        navArgument("driver") { type = NavType.StringType },
    )
}

// A session is active when it has a token and either never expires (expiry <= 0) or expires later than now.
private fun AuthSession.isActive(nowEpochSeconds: Long = System.currentTimeMillis() / 1000): Boolean =
    accessToken.isNotBlank() && (expiresAtEpochSeconds <= 0L || expiresAtEpochSeconds > nowEpochSeconds)

@Composable
private fun LoadingScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.app_logo),
            contentDescription = "",
            modifier = Modifier.size(72.dp),
        )
    }
}

private fun readStudentAppFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun readSession(state: androidx.compose.runtime.State<AuthSession>): AuthSession = state.value

private fun setLegalDocument(state: androidx.compose.runtime.MutableState<LegalDocument?>, document: LegalDocument) {
    state.value = document
}

private fun readPracticalSelection(state: androidx.compose.runtime.State<PracticalSelection?>): PracticalSelection? = state.value

private fun readNavFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun setSelectedSubject(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedDriver(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun setPendingPayment(state: androidx.compose.runtime.MutableState<PendingPayment?>, payment: PendingPayment) {
    state.value = payment
}

private fun setLastRoute(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun setCurrentTitle(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun readStringState(state: androidx.compose.runtime.State<String>): String = state.value
