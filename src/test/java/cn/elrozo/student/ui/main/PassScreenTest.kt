/*
 * Exercises the pass screen with the container's practical, purchase, theory and miji repositories
 * and its practical selection store, which persists to a DataStore shared across the JVM. Each
 * test clears that store, renders through show, then acts and reads back either the stored
 * PracticalSelection or the routes and miji clicks that the callbacks record. show wires the miji
 * popup as the shell does, so a miji click opens the popup and an open popup stops further clicks.
 */
package cn.elrozo.student.ui.main

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.practical.practicalSelectionDataStore
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

/** PassScreen as MainShell calls it, on the container's repositories and store, against the stub. */
@RunWith(RobolectricTestRunner::class)
class PassScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so the container is looked up on each use, after the stub rule has started.
     */
    private val container get() = stub.container
    /**
     * Routes in click order; onOpenContent entries get a content: prefix so they can be told apart
     * from onNavigate paths.
     */
    private val routes = mutableListOf<String>()
    private val mijiClicks = mutableListOf<Pair<String, String>>()

    // DataStore keeps one instance per file for the whole JVM: back to the defaults (k1, c, Guangzhou, no popup shown).
    @Before
    fun clearSelection() = runBlocking {
        // Runs before show, so the screen's first read of the store sees no keys. The trailing
        // Unit makes runBlocking return Unit, as JUnit requires of a test method.
        RuntimeEnvironment.getApplication().practicalSelectionDataStore.edit { it.clear() }
        Unit
    }

    /**
     * Blocks for the store's first emission, so waitUntilShown can poll it until a click's
     * asynchronous write has landed.
     */
    private fun selection(): PracticalSelection = runBlocking { container.practicalSelectionStore.selection.first() }

    private fun show(loggedIn: Boolean = false, isMember: Boolean = false) {
        // Logging in stores a session that current() reads back, and its user JSON goes to the
        // screen as userJson; when signed out, userJson is null.
        val session = if (loggedIn) runBlocking {
            container.authRepository.loginWithPassword("xueyuan01", "123456")
            container.sessionStore.current()
        } else null
        compose.setContent {
            // As MainShell: a miji click opens its popup, and an open popup stops further clicks.
            var showMijiPromo by mutableStateOf(false)
            StudentTheme {
                // mijiPopupSuppressed is false, so the popup rule runs. onMijiClick records the
                // stage and driver and sets showMijiPromo, which recomposes PassScreen with the
                // popup open.
                PassScreen(
                    paddingValues = PaddingValues(),
                    repository = container.practicalRepository,
                    selectionStore = container.practicalSelectionStore,
                    purchaseRepository = container.purchaseRepository,
                    theoryRepository = container.theoryRepository,
                    mijiRepository = container.mijiRepository,
                    mediaBaseUrl = stub.server.baseUrl,
                    userJson = session?.userJson,
                    isMember = isMember,
                    onOpenContent = { routes += "content:$it" },
                    onNavigate = { routes += it },
                    showMijiPromo = showMijiPromo,
                    mijiPopupSuppressed = false,
                    onMijiClick = { stage, driver ->
                        mijiClicks += stage to driver
                        showMijiPromo = true
                    },
                )
            }
        }
    }

    @Test
    fun choosingASubjectStoresIt() {
        show()
        compose.onNodeWithText("科目三").performClick()
        // The subject is written asynchronously, so the test polls the store instead of asserting
        // right after the click.
        compose.waitUntilShown { selection().studySubject == "k3" }
        compose.onNodeWithText("科目四").performClick()
        compose.waitUntilShown { selection().studySubject == "k4" }
        compose.onNodeWithText("模拟考试").performClick()
        // The exam route carries the stored subject k4 and the default driver c.
        assertEquals("pages/answer/imitate?subject=k4&driver=c", routes.last())
    }

    @Test
    fun theK2HomeShowsTheStubSections() {
        show()
        compose.onNodeWithText("科目二").performClick()
        compose.waitUntilShown("科目二精讲课程")
        listOf("考试流程", "项目精讲", "倒车入库", "基础操作精讲", "调整座椅和后视镜")
            .forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("科目二精讲课程").performClick()
        // performScrollTo brings the lower item into view first. The course click goes to
        // onOpenContent and the item click to onNavigate, which gives the two-entry list below.
        compose.onNodeWithText("倒车入库").performScrollTo().performClick()
        assertEquals(listOf("content:7231", "pages/news/index?id=7201"), routes)
    }

    @Test
    fun pickingAnExamFieldStoresItForTheCity() {
        show()
        compose.onNodeWithText("科目二").performClick()
        compose.waitUntilShown("选择考场")
        compose.onNodeWithText("选择考场").performClick()
        compose.waitUntilShown("白云")
        compose.onNodeWithText("选择考场（广州市）").assertExists()
        // The first tap marks the field, the second confirms it.
        compose.onNodeWithText("白云").performClick()
        // After the second tap on the same name, the store holds field 2002 as the k2 field and
        // the city picker closes.
        compose.onNodeWithText("白云").performClick()
        compose.waitUntilShown { selection().k2Field?.id == "2002" }
        compose.waitUntilShown("广州白云科目二考场")
        compose.onNodeWithText("选择考场（广州市）").assertDoesNotExist()
    }

    @Test
    fun theMijiPopupShowsOnceADayAndTheIconOpensMiji() {
        show()
        // The stub locks every stage but the free one: the popup's rule fires once and is recorded.
        compose.waitUntilShown { mijiClicks.isNotEmpty() }
        // One click only: the popup it opened blocks any further miji clicks in this host.
        assertEquals(listOf("k1" to "c"), mijiClicks)
        val stored = selection()
        // The store counts one showing and keeps today's date as ISO text, which lets the
        // once-a-day check compare days.
        assertEquals(1 to LocalDate.now().toString(), stored.mijiPopupShownCount to stored.mijiPopupLastShownDay)
        // substring = true matches any content description containing 秘籍. The icon navigates with
        // the current stage k1 and driver c.
        compose.onNodeWithContentDescription("秘籍", substring = true).performClick()
        assertEquals(listOf("native/miji?stage=k1&driver=c"), routes)
    }

    @Test
    fun vipLearningProgressForALoggedInLearner() {
        show(loggedIn = true)
        // With a logged-in session the screen shows the VIP progress block, and the seeded learner
        // has finished 0 of 5 sets.
        compose.waitUntilShown("VIP 学习进度（开通 VIP 后解锁全部内容）")
        compose.onNodeWithText("VIP 500题：已完成 0/5 套").assertExists()
        compose.onNodeWithText("模拟考试合格：", substring = true).assertExists()
    }
}
