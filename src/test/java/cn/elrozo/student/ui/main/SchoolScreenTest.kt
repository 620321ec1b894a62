/*
 * Drives the school tab with the container's school repository, selection store and location
 * provider, with the city reset to Guangzhou before each test. Schools are found with a semantics
 * matcher for names that start with 广州 and end with 驾校, searched in the unmerged tree. That lets
 * the list's order be compared after each sort, page load or location fix. One test adds schools
 * to the stub seed to force a second page; the other gives a location fix and sorts by distance.
 */
package cn.elrozo.student.ui.main

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.school.giveLocationFix
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The School tab: SchoolScreen with its SchoolListPanel on the container's SchoolRepository, selection store and location provider. */
@RunWith(RobolectricTestRunner::class)
class SchoolScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val opened = mutableListOf<String>()

    /**
     * Runs before show, so the first list load uses city 440100.
     */
    @Before
    fun guangzhou() {
        // DataStore keeps one instance per file for the whole JVM: back to the seeded user's city.
        runBlocking { stub.container.practicalSelectionStore.selectCity("440100", "广州市") }
    }

    private fun show() {
        val container = stub.container
        compose.setContent {
            StudentTheme {
                SchoolScreen(
                    contentPadding = PaddingValues(),
                    repository = container.schoolRepository,
                    selectionStore = container.practicalSelectionStore,
                    locationProvider = container.schoolLocationProvider,
                    cdnBaseUrl = container.config.cdnBaseUrl,
                    mediaBaseUrl = container.config.mediaBaseUrl,
                    onOpenRoute = { opened += it },
                )
            }
        }
    }

    /** School names in the order the list shows them. */
    private fun shownSchools(): List<String> =
        compose.onAllNodes(isSchoolName, useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text }

    /**
     * The three seeded schools plus eight added ones make eleven. The first page of ten therefore
     * leaves one for load more, after which the button goes away.
     */
    @Test
    fun schoolsOfMyCitySortByOverallAndPriceAndLoadMore() {
        // Eight more Guangzhou schools, so the city has a second page (10 a page).
        @Suppress("UNCHECKED_CAST")
        (stub.server.seed.schools as MutableList<JsonObject>) += (1..8).map { n ->
            JsonObject().apply {
                // Ids 91 to 98 with prices 5001 to 5008 and score 3.0; each name starts with 广州
                // and ends with 驾校, so isSchoolName matches it.
                listOf("id" to "9$n", "city_id" to "440100", "name" to "广州第${n}分校驾校", "price" to "${5000 + n}", "score" to "3.0")
                    .forEach { (k, v) -> addProperty(k, v) }
            }
        }
        show()
        compose.waitUntilShown("广州白云驾校")
        compose.onNodeWithText("学车流程全解析：从报名到拿证").assertExists()
        // The three seeded schools lead the default overall order, ahead of the added ones.
        assertEquals(listOf("广州白云驾校", "广州番禺安达驾校", "广州天河明星驾校"), shownSchools().take(3))
        assertEquals(10, shownSchools().size)

        compose.onNodeWithText("加载更多").performScrollTo().performClick()
        compose.waitUntilShown { shownSchools().size == 11 }
        compose.onNodeWithText("加载更多").assertDoesNotExist()

        // Sorting by price puts 番禺 first among the seeded three, and some row shows 3680.
        compose.onNodeWithText("价格").performScrollTo().performClick()
        compose.waitUntilShown { shownSchools().firstOrNull() == "广州番禺安达驾校" }
        assertEquals(listOf("广州番禺安达驾校", "广州天河明星驾校", "广州白云驾校"), shownSchools().take(3))
        compose.onNodeWithText("3680", substring = true).assertExists()

        compose.onNodeWithText("广州天河明星驾校").performScrollTo().performClick()
        // The click opens the coach detail page with this school's id, 2.
        assertEquals("pages/coachDetail/index?id=2", opened.last())
    }

    @Test
    fun locatingMeShowsDistancesAndSortsByThem() {
        // Near Guangzhou's centre: 白云 about 6 km, 天河 about 10 km, 番禺 about 24 km away.
        giveLocationFix(23.13, 113.26)
        // The fix is set before the screen asks for a location, so the header reaches 已定位.
        show()
        compose.waitUntilShown("已定位")
        compose.onNodeWithText("距离").performClick()
        // Waits for all three schools and three distance labels, so the order is read only once
        // each school shows a distance.
        compose.waitUntilShown { shownSchools().size == 3 && compose.onAllNodes(isDistance, true).fetchSemanticsNodes().size == 3 }
        assertEquals(listOf("广州白云驾校", "广州天河明星驾校", "广州番禺安达驾校"), shownSchools())
    }

    private companion object {
        /**
         * Requires exactly one text on the node, so a merged node that holds several texts does
         * not match.
         */
        val isSchoolName = SemanticsMatcher("a school name") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text?.let { it.startsWith("广州") && it.endsWith("驾校") } == true
        }
        /**
         * Matches labels such as 6.1km: one or more digits, a point, one digit, then km.
         */
        val isDistance = SemanticsMatcher("a distance") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text?.matches(Regex("\\d+\\.\\dkm")) == true
        }
    }
}
