package cn.elrozo.student.ui

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.elrozo.student.core.di.AppContainer
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.ui.legal.LegalDocument
import cn.elrozo.student.ui.legal.LegalDocumentScreen
import cn.elrozo.student.ui.privacy.PrivacyGate
import cn.elrozo.student.ui.theme.StudentTheme
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Root screen: shows a loading state until privacy consent is known, then either the
// privacy gate or the main navigation, with an optional legal document drawn on top.
@Composable
fun StudentApp(container: AppContainer, deepLink: Uri? = null, onNavigateBack: () -> Unit = {}, onExit: () -> Unit) {
    StudentTheme {
        // Null means consent has not been read yet. Every stored value is taken, so accepting
        // replaces the gate; the read restarts only if the store instance changes.
        val accepted = produceState<Boolean?>(null, container.privacyConsentStore) { container.privacyConsentStore.accepted.collectLatest { value = it } }
        // Null until the session is read, so navigation can first receive null before a stored
        // session arrives.
        val session = produceState<AuthSession?>(null, container.sessionStore) { value = container.sessionStore.session.first() }
        val scope = rememberCoroutineScope()
        var document by remember { mutableStateOf<LegalDocument?>(null) }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                when (accepted.value) {
                    null -> LoadingScreen()
                    // While a document is open, the gate is not composed, so only the document
                    // shows.
                    false -> if (document == null) PrivacyGate(
                        { scope.launch { container.privacyConsentStore.accept() } },
                        { document = LegalDocument.Privacy },
                        { document = LegalDocument.Agreement },
                        { document = LegalDocument.Sdk },
                        onExit,
                    )
                    // Navigation stays composed under an open document, so its state survives
                    // while the document is shown.
                    true -> StudentNavigation(
                        container, session.value, deepLink, onNavigateBack,
                        { document = LegalDocument.Privacy },
                        { document = LegalDocument.Agreement },
                        onExit,
                    )
                }
                // Drawn last in the Box so it sits on top; closing clears it and reveals the
                // screen beneath.
                document?.let { LegalDocumentScreen(it, container.config.h5BaseUrl) { document = null } }
            }
        }
    }
}
