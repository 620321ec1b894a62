/*
 * Shows the k3 lessons screen for a city and a starting field. It checks that switching field
 * reloads that field's lessons and reports the field, and that tapping a lesson calls onBuy or
 * onLesson depending on whether it is bought. It also checks that a city without lessons shows a
 * reason and a retry. Callbacks record into picked, bought and opened, the last two as lesson id
 * and field id pairs. Bought state comes from the stub: markPaid before login lets lessons open,
 * otherwise a lesson tap leads to onBuy.
 */
package cn.elrozo.student.ui.practical

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.practical.PracticalField
import cn.elrozo.student.ui.theme.StudentTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The k3 lessons of a city's exam fields, a field switch, and a lesson to buy or open. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class PracticalLessonsScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val host = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Field ids passed to onFieldSelected, in order; the initial field is reported too, so the
     * list starts as 3001.
     */
    private val picked = mutableListOf<String>()
    /**
     * Last lesson and field pair given to onBuy; the field is the one selected at the time of the
     * tap.
     */
    private var bought: Pair<String, String>? = null
    private var opened: Pair<String, String>? = null

    private fun login() = runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }

    private fun waitForText(text: String) =
        compose.waitUntil(timeoutMillis = 5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun show(cityId: String, initialFieldId: String) = compose.setContent {
        StudentTheme {
            PracticalLessonsScreen(
                practicalRepository = stub.container.practicalRepository,
                purchaseRepository = stub.container.purchaseRepository,
                cityId = cityId,
                initialFieldId = initialFieldId,
                mediaBaseUrl = stub.container.config.mediaBaseUrl,
                onBack = {},
                onFieldSelected = { field: PracticalField -> picked += field.id },
                onLesson = { lessonId, fieldId -> opened = lessonId to fieldId },
                onBuy = { lessonId, fieldId -> bought = lessonId to fieldId },
            )
        }
    }

    @Test
    fun aLearnerSwitchesFieldAndBuysALessonOfTheNewField() {
        login()
        show("440100", "3001")
        waitForText("华快考场线路一 全程实拍讲解")
        compose.onNodeWithText("番禺").assertExists()
        compose.onNodeWithText("华快考场 易挂科点位").assertExists()
        assertEquals(listOf("3001"), picked)

        compose.onNodeWithText("番禺").performClick()
        waitForText("番禺考场线路一 全程实拍讲解")
        compose.onNodeWithText("华快考场线路一 全程实拍讲解").assertDoesNotExist()
        assertEquals(listOf("3001", "3002"), picked)
        // Not bought: the row carries the buy badge and a tap goes to buying, with the new field.
        assertEquals(2, compose.onAllNodesWithText("购买").fetchSemanticsNodes().size)
        compose.onNodeWithText("番禺考场线路一 全程实拍讲解").performClick()
        // The pair carries the newly selected field 3002, not the initial 3001.
        assertEquals("8004" to "3002", bought)
        assertNull(opened)
    }

    @Test
    fun aBoughtLessonOpensForTheSelectedField() {
        stub.markPaid("1001")
        login()
        show("440100", "3001")
        waitForText("华快考场线路一 全程实拍讲解")
        // Only the lessons not bought carry the buy badge.
        assertEquals(3, compose.onAllNodesWithText("购买").fetchSemanticsNodes().size)
        compose.onNodeWithText("华快考场线路一 全程实拍讲解").performClick()
        assertEquals("8001" to "3001", opened)
        assertNull(bought)
    }

    @Test
    fun aCityWithoutLessonsShowsTheReasonAndARetry() {
        login()
        show("110100", "")
        waitForText("当前城市暂无考场课程")
        compose.onNodeWithText("重试").assertExists()
        // With no lessons for city 110100 and an empty initial field, no field is ever reported as
        // selected.
        assertEquals(emptyList<String>(), picked)
    }
}
