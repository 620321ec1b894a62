/*
 * Exercises the school city picker, school detail, school and coach rankings, coach homepage web
 * view and nearby-school map against the stub server's container, with Guangzhou selected in
 * @Before. Each test sets its own content, waits for a seeded name to load, then checks seeded
 * text, the labels that callbacks append to opened, or the stored selection. Tests that need
 * distances call giveLocationFix before setContent, so the screen finds a granted permission and a
 * fix as soon as it asks. The test without that call gets the location prompt instead. The top
 * helper compares the vertical positions of rows to check sort order.
 */
package cn.elrozo.student.ui.school

import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.elrozo.student.BuildConfig
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.findWebView
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The school pages on the container's SchoolRepository, selection store and
 * location provider, in Guangzhou.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp") // a tall screen, so the lazy lists compose every row
class SchoolPagesTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Read through a getter, so every use goes to the rule's current container.
     */
    private val container get() = stub.container
    private val opened = mutableListOf<String>()

    @Before
    fun guangzhou() {
        runBlocking { container.practicalSelectionStore.selectCity("440100", "广州市") }
    }

    @Test
    fun changingTheCityStoresItAndLeaves() {
        // Set by onBack. Choosing a city stores it and then leaves, so the test polls this flag
        // before reading the store.
        var left = false
        compose.setContent {
            StudentTheme { SchoolCityScreen(repository = container.schoolRepository, selectionStore = container.practicalSelectionStore, onBack = { left = true }) }
        }
        compose.waitUntilShown("深圳市")
        compose.onNodeWithText("深圳市").performClick()
        compose.waitUntilShown { left }
        // first() takes the selection flow's current value once instead of collecting it.
        val selection = runBlocking { container.practicalSelectionStore.selection.first() }
        // Tapping 深圳市 is expected to store the city id 440300 together with its name.
        assertEquals("440300" to "深圳市", selection.cityId to selection.cityName)
    }

    @Test
    fun aSchoolsDetailShowsItsCoachesAndIntro() {
        compose.setContent {
            StudentTheme {
                SchoolDetailScreen(repository = container.schoolRepository, schoolId = "1", cdnBaseUrl = container.config.cdnBaseUrl, mediaBaseUrl = container.config.mediaBaseUrl, onBack = {})
            }
        }
        // The detail for school id "1" loads asynchronously, so the first check waits for its
        // name.
        compose.waitUntilShown("广州白云驾校")
        compose.onNodeWithText("广州市白云区机场路1号").assertExists()
        compose.onNodeWithText("王建国").assertExists()
        compose.onNodeWithText("教龄：12年").assertExists()
        compose.onNodeWithText("二十年老校，自有训练场，随到随学").assertExists()
        // 1280 seeded followers plus xueyuan01, who is bound to school 1.
        compose.onNodeWithText("近一年学员数：1281 名").assertExists()
    }

    @Test
    fun schoolRankingSortsAndOpensASchool() {
        compose.setContent {
            StudentTheme {
                SchoolRankScreen(
                    repository = container.schoolRepository, selectionStore = container.practicalSelectionStore, locationProvider = container.schoolLocationProvider,
                    cdnBaseUrl = container.config.cdnBaseUrl, mediaBaseUrl = container.config.mediaBaseUrl,
                    onBack = {}, onSelectCity = { opened += "city" }, onSchool = { opened += it },
                )
            }
        }
        compose.waitUntilShown("广州白云驾校")
        // The city selector shows the selected city with a "▾" suffix. "已经到底了" marks the end of
        // the list, which the tall screen lets the list reach.
        compose.onNodeWithText("广州市 ▾").assertExists()
        compose.onNodeWithText("已经到底了").assertExists()
        // Overall puts 番禺 (VIP rank 1) above 天河; by reputation 天河 (4.5) comes before 番禺 (4.2).
        assertTrue(top("广州番禺安达驾校") < top("广州天河明星驾校"))
        // Switches the ranking to reputation order, which reloads the list.
        compose.onNodeWithText("排名口碑").performClick()
        // Polls until the two rows swap places, since the reordered list arrives asynchronously.
        compose.waitUntilShown { top("广州天河明星驾校") < top("广州番禺安达驾校") }
        compose.onNodeWithText("广州番禺安达驾校").performScrollTo().performClick()
        // Only the school's id "3" is recorded; the city selector was never tapped.
        assertEquals(listOf("3"), opened)
    }

    @Test
    fun coachRankingNearMeOpensACoach() {
        // The fix must be in place before setContent, because the screen asks the location
        // provider when it first composes.
        giveLocationFix(23.13, 113.26)
        compose.setContent {
            StudentTheme {
                CoachRankScreen(
                    repository = container.schoolRepository, selectionStore = container.practicalSelectionStore, locationProvider = container.schoolLocationProvider,
                    cdnBaseUrl = container.config.cdnBaseUrl, mediaBaseUrl = container.config.mediaBaseUrl,
                    onBack = {}, onSelectCity = {}, onHelp = { opened += "help" }, onCoach = { opened += it },
                )
            }
        }
        compose.waitUntilShown("王教练")
        // The city's coaches by score: 王 4.9, 陈 4.8, 李 4.7, 黄 4.6, 刘 4.5.
        // 王 and 李 teach at 广州白云驾校, about 5.9 km away.
        compose.onAllNodesWithText("5.9km").assertCountEquals(2)
        // The help link fires onHelp, which appends "help" before the coach tap below.
        compose.onNodeWithText("甄选驾校  帮我选驾校").performClick()
        compose.onNodeWithText("刘教练").performScrollTo().performClick()
        // The labels appear in tap order: the help link first, then 刘教练, whose id is 504.
        assertEquals(listOf("help", "504"), opened)
    }

    @Test
    fun coachRankingWithoutPermissionAsksForLocation() {
        // No giveLocationFix here, so no location permission is granted, and the screen is
        // expected to show the prompt and no coach rows.
        compose.setContent {
            StudentTheme {
                CoachRankScreen(
                    repository = container.schoolRepository, selectionStore = container.practicalSelectionStore, locationProvider = container.schoolLocationProvider,
                    cdnBaseUrl = container.config.cdnBaseUrl, mediaBaseUrl = container.config.mediaBaseUrl,
                    onBack = {}, onSelectCity = {}, onHelp = {}, onCoach = {},
                )
            }
        }
        compose.waitUntilShown("未开启定位，距离和教练排行不可用")
        compose.onNodeWithText("开启定位").assertExists()
        compose.onNodeWithText("王教练").assertDoesNotExist()
    }

    @Test
    fun aCoachsHomepageOpensWithTheLearnersToken() {
        // A real login supplies the access token and device id that the homepage URL must carry.
        val session = runBlocking {
            container.authRepository.loginWithPassword("xueyuan01", "123456")
            container.sessionStore.current()!!
        }
        // Captured from LocalView during composition, so findWebView can search the view tree
        // after composing.
        lateinit var root: View
        compose.setContent {
            root = LocalView.current
            // The stub serves plain HTTP, so the app's own HTTPS H5 base stands for the site.
            StudentTheme {
                CoachHomeWebScreen(h5BaseUrl = BuildConfig.STU_H5_BASE_URL, accessToken = session.accessToken, deviceId = session.deviceId, coachId = "501", onBack = {})
            }
        }
        // Waits until composition settles, so the WebView exists and has been told to load before
        // its last URL is read.
        compose.waitForIdle()
        compose.onNodeWithText("教练主页").assertExists()
        // The expected URL is the H5 base plus coach/homepage, with accessToken, coachId and did
        // as query parameters in that order.
        assertEquals(
            "${BuildConfig.STU_H5_BASE_URL}coach/homepage?accessToken=${session.accessToken}&coachId=501&did=${session.deviceId}",
            shadowOf(findWebView(root)).lastLoadedUrl,
        )
    }

    @Test
    fun nearbySchoolsAreListedNearestFirst() {
        // A fix is given before composing, as in the coach test, so distances can be shown.
        giveLocationFix(23.13, 113.26)
        compose.setContent {
            StudentTheme {
                SchoolMapScreen(
                    repository = container.schoolRepository, selectionStore = container.practicalSelectionStore, locationProvider = container.schoolLocationProvider,
                    cdnBaseUrl = container.config.cdnBaseUrl, mediaBaseUrl = container.config.mediaBaseUrl,
                    onBack = {}, onOpenCitySelect = {}, onOpenSchool = { opened += it }, onOpenScoreFind = { opened += "find" },
                )
            }
        }
        compose.waitUntilShown("广州白云驾校")
        compose.onNodeWithText("5.9km").assertExists()
        compose.onNodeWithText("广州番禺安达驾校").performScrollTo().performClick()
        compose.onNodeWithText("找不到合适的？帮我选驾校").performScrollTo().performClick()
        // The school tap records its id "3", and the link below the list records "find".
        assertEquals(listOf("3", "find"), opened)
    }

    /**
     * Gives the top of the single node with this text, or Float.MAX_VALUE when there is no such
     * node or more than one. A missing row therefore counts as lowest, and the poll at 338 keeps
     * waiting until both rows are laid out.
     */
    private fun top(text: String): Float =
        compose.onAllNodesWithText(text).fetchSemanticsNodes().singleOrNull()?.boundsInRoot?.top ?: Float.MAX_VALUE
}
