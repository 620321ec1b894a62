/*
 * Drives the user settings screen on the stub server's container after a real password login, then
 * checks which callbacks fire and what the server and session store hold afterwards. The @Before
 * step logs in and keeps the access token before any content is set, so each test can later check
 * that the server no longer holds that token. Each callback appends a fixed label to opened, which
 * the tests either compare whole or poll for "cleared".
 */
package cn.elrozo.student.ui.profile

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** System settings on the container's AuthRepository, logged in as xueyuan01. */
@RunWith(RobolectricTestRunner::class)
// The confirm dialogs cannot be tapped on the default 470dp-high screen.
@Config(qualifiers = "w411dp-h891dp")
class UserSettingsScreenTest {
    /**
     * The lowest order is the outermost rule, so the stub server is up before the activity and
     * compose rules start and stays up until they finish.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Labels are appended in the order the callbacks fire, and eachRowOpensItsPage compares the
     * whole list, so the order matters as well as the contents.
     */
    private val opened = mutableListOf<String>()
    private lateinit var token: String

    @Before
    fun show() {
        // runBlocking makes the login finish and the session get stored before setContent runs;
        // the !! fails the test at once if the login stored no session.
        token = runBlocking {
            stub.container.authRepository.loginWithPassword("xueyuan01", "123456")
            stub.container.sessionStore.current()!!.accessToken
        }
        compose.setContent {
            StudentTheme {
                UserSettingsScreen(
                    repository = stub.container.authRepository,
                    showAccountSecurity = true,
                    onBack = { opened += "back" },
                    onPersonalization = { opened += "personalization" },
                    onPolicy = { opened += "policy" },
                    onAgreement = { opened += "agreement" },
                    onSdkDisclosure = { opened += "sdk" },
                    onAbout = { opened += "about" },
                    onSessionCleared = { opened += "cleared" },
                )
            }
        }
    }

    /**
     * The match is limited to nodes inside a dialog because the same text can also appear on the
     * screen's own row, as "退出登录" does here; without that filter, onNode would find two nodes and
     * fail.
     */
    private fun confirm(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun eachRowOpensItsPage() {
        // The rows are tapped in the same order as the expected list below, since the assertion
        // compares ordered lists.
        listOf("个性化设置", "隐私政策", "用户服务协议", "第三方SDK收集使用信息说明", "关于我们")
            .forEach { compose.onNodeWithText(it).performClick() }
        assertEquals(listOf("personalization", "policy", "agreement", "sdk", "about"), opened)
    }

    @Test
    fun loggingOutEndsTheTokenAndClearsTheSession() {
        compose.onNodeWithText("退出登录").performClick()
        confirm("退出登录")
        // Logging out runs asynchronously, so this polls until onSessionCleared has fired before
        // checking the server and the store.
        compose.waitUntilShown { "cleared" in opened }
        assertFalse(stub.server.store.tokens.containsKey(token))
        assertNull(runBlocking { stub.container.sessionStore.current() })
        // Logging out removes the token but keeps the account, which is what separates this test
        // from the deletion test below.
        assertTrue(stub.server.store.users.values.any { it.username == "xueyuan01" })
    }

    @Test
    fun deletingTheAccountRemovesItAndClearsTheSession() {
        compose.onNodeWithText("注销账号").performClick()
        confirm("确定注销")
        compose.waitUntilShown { "cleared" in opened }
        // Unlike logging out, deleting the account removes the user record from the stub server's
        // store.
        assertFalse(stub.server.store.users.values.any { it.username == "xueyuan01" })
        assertNull(runBlocking { stub.container.sessionStore.current() })
    }
}
