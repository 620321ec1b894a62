/*
 * Drives the award wall and the news-by-subject screen in a Robolectric compose host, using the
 * knowledge repository and URLs from the stub server's container. Each test sets the content once
 * and waits for seeded text to appear. It then clicks and compares the opened list, which gets a
 * route or article id from the screen's callback on each click, in click order.
 */
package cn.elrozo.student.ui.main

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The award wall and the driving news by subject on the container's KnowledgeRepository. */
@RunWith(RobolectricTestRunner::class)
class KnowledgeScreenTest {
    /**
     * JUnit applies the lowest order outermost, so the stub server starts before the activity and
     * compose rules and stops after them.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * JUnit makes a new test-class instance per test, so this list starts empty in each test.
     */
    private val opened = mutableListOf<String>()

    @Test
    fun theAwardWallShowsTheNewestCertificateAndOpensItsCoach() {
        val container = stub.container
        compose.setContent {
            StudentTheme { KnowledgeScreen(contentPadding = PaddingValues(), repository = container.knowledgeRepository, cdnBaseUrl = container.config.cdnBaseUrl, onOpenRoute = { opened += it }) }
        }
        compose.waitUntilShown("学员小周科目三一次通过，恭喜拿证！")
        // Three flows fit on the first page of ten.
        compose.onNodeWithText("加载更多").assertDoesNotExist()
        // The certificate opens its coach page with id 501, and the wish tree opens the wish page,
        // so both routes are recorded in that order.
        compose.onNodeWithText("学员小周科目三一次通过，恭喜拿证！").performClick()
        compose.onNodeWithText("许愿树").performClick()
        assertEquals(listOf("pages/webview/coachHome?id=501", "pages/index/wish"), opened)
    }

    @Test
    fun eachSubjectShowsItsOwnNewsAndOpensAnArticle() {
        val container = stub.container
        compose.setContent {
            StudentTheme {
                KnowledgeNewsScreen(
                    repository = container.knowledgeRepository, cdnBaseUrl = container.config.cdnBaseUrl, mediaBaseUrl = container.config.mediaBaseUrl,
                    onBack = {}, onArticle = { opened += it },
                )
            }
        }
        compose.waitUntilShown("科目一考试常见失分题型")
        compose.onNodeWithText("2025年驾驶证记分规则要点").assertExists()
        // Switching to the subject-three tab replaces the list, so the first subject's title
        // disappears. Clicking an article passes only its id, here 1302, to onArticle.
        compose.onNodeWithText("科三").performClick()
        compose.waitUntilShown("科目三路考十大扣分项")
        compose.onNodeWithText("科目一考试常见失分题型").assertDoesNotExist()
        compose.onNodeWithText("科目三路考十大扣分项").performClick()
        assertEquals(listOf("1302"), opened)
    }
}
