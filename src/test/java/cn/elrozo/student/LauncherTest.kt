package cn.elrozo.student

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import cn.elrozo.student.data.practical.practicalSelectionDataStore
import cn.elrozo.student.data.preferences.preferencesDataStore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.robolectric.RuntimeEnvironment

/** Runs the app from its launcher activity: MainActivity → StudentApp → the NavHost, against the stub server. */
abstract class LauncherTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    protected val app get() = RuntimeEnvironment.getApplication() as ElrozoApplication
    protected val sessionStore get() = stub.container.sessionStore

    /**
     * Starts MainActivity as the launcher or a link does. Consent and the study selection are
     * cleared first: DataStore keeps them for the whole JVM, across tests.
     */
    protected fun launch(consented: Boolean = true, link: String? = null, mijiPopupSeen: Boolean = false): ActivityScenario<MainActivity> {
        runBlocking {
            app.preferencesDataStore.edit { it.clear() }
            app.practicalSelectionDataStore.edit { it.clear() }
            if (consented) stub.container.privacyConsentStore.accept()
            if (mijiPopupSeen) stub.container.practicalSelectionStore.markMijiPopupShown(LocalDate.now().toString())
        }
        // A link goes out as another app sends it; the manifest's filters bring it to MainActivity.
        val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName) }
        return ActivityScenario.launch(intent ?: Intent(app, MainActivity::class.java))
    }

    /** The miji popup that the pass tab shows once a day on a fresh selection; a learner closes it. */
    protected fun closeMijiPopup() {
        compose.waitUntilShown(hasContentDescription("关闭"))
        compose.onNodeWithContentDescription("关闭").performClick()
    }

    /** xueyuan01 logged in through the repository, as a session stored by an earlier start. */
    protected fun login() = runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }

    protected fun loginWithPassword() {
        compose.waitUntilShown("密码登录")
        compose.onNodeWithText("密码登录").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("xueyuan01")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("123456")
        compose.onNodeWithText("我已阅读并同意").performClick()
        compose.onNodeWithText("登 录").performClick()
        compose.waitUntilShown { compose.onAllNodesWithText("登 录").fetchSemanticsNodes().isEmpty() }
    }

    protected fun ActivityScenario<MainActivity>.pressBack() {
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }
}
