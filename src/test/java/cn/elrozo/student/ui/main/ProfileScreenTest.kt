/*
 * Renders the profile screen for a learner logged in through the container. It checks the header
 * and stats, the activation-code dialog, the gift claim, saving the customer-service QR image, and
 * opening the app market. onOpenRoute records every path except the market one, which goes to
 * openApplicationMarket; its Result is kept so a failed launch can be reported. Toasts are read
 * from ShadowToast, and gallery writes from the shadow content resolver.
 */
package cn.elrozo.student.ui.main

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.practical.practicalSelectionDataStore
import cn.elrozo.student.external.openApplicationMarket
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** ProfileScreen as MainShell calls it, logged in as xueyuan01, against the stub. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val container get() = stub.container
    private val routes = mutableListOf<String>()
    /**
     * The Robolectric application, used for the DataStore, the content resolver and checking the
     * started market activity.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    // DataStore keeps one instance per file for the whole JVM: back to the default subject k1.
    @Before
    fun clearSelection() = runBlocking {
        app.practicalSelectionDataStore.edit { it.clear() }
        Unit
    }

    /**
     * Keeps openApplicationMarket's result so the rate-us test can print it when no activity was
     * started.
     */
    private var marketResult: Result<Unit>? = null

    private fun show() {
        // Logs in before setContent so the screen receives the stored, non-null session.
        val session = runBlocking {
            container.authRepository.loginWithPassword("xueyuan01", "123456")
            container.sessionStore.current()
        }
        compose.setContent {
            StudentTheme {
                ProfileScreen(
                    paddingValues = PaddingValues(),
                    session = session,
                    isMember = false,
                    practicalSelectionStore = container.practicalSelectionStore,
                    purchaseRepository = container.purchaseRepository,
                    theoryRepository = container.theoryRepository,
                    userRepository = container.userRepository,
                    // The market row as the app's route handler takes it; other paths are recorded.
                    onOpenRoute = { if (it == "market://details") marketResult = openApplicationMarket(app) else routes += it },
                )
            }
        }
    }

    /**
     * Polls until the latest toast equals the text; an earlier toast with different text does not
     * count.
     */
    private fun waitForToast(text: String) = compose.waitUntilShown { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun headerAndLearningStats() {
        show()
        compose.onNodeWithText("小林").assertExists()
        // The seeded scores of xueyuan01 for c/k1: 96 and 88.
        compose.waitUntilShown("考试次数")
        // 92 is the mean of the two seeded scores: (96 + 88) / 2 = 92.
        compose.onNodeWithText("92").assertExists()
        compose.onNodeWithText("小林").performClick()
        compose.onNodeWithText("考试次数").performClick()
        // The name opens the user info page, and the exam count opens the imitate exam for the
        // default subject k1 and driver c.
        assertEquals(listOf("pages/user/userInfo", "pages/answer/imitate?subject=k1&driver=c"), routes)
    }

    @Test
    fun aRefusedActivationCodeIsShownInTheDialog() {
        show()
        compose.onNodeWithText("激活码兑换").performScrollTo().performClick()
        compose.onNodeWithText("兑换").performClick()
        // The placeholder and the error below the field.
        assertEquals(2, compose.onAllNodesWithText("请输入激活码").fetchSemanticsNodes().size)
        compose.onAllNodesWithText("请输入激活码")[0].performTextInput("ABC123")
        compose.onNodeWithText("兑换").performClick()
        compose.waitUntilShown("激活码无效或已被使用")
        // After the server refuses the code, the dialog stays open with the typed code kept, and
        // no route is opened.
        compose.onNodeWithText("ABC123").assertExists()
        assertTrue(routes.isEmpty())
    }

    @Test
    fun theFreeGiftIsRefused() {
        show()
        // With no gift on offer, the claim ends in the refusal toast that the test waits for.
        compose.onNodeWithText("领取 VIP 礼包").performScrollTo().performClick()
        waitForToast("暂无可领取的礼包")
    }

    @Test
    fun theCustomerServiceQrLandsInTheGallery() {
        // The row's toast comes after a Dispatchers.IO hop, which under the compose test rule resumes on
        // an IO thread without a Looper: the save the row runs is called here directly.
        // The shadow resolver hands out ids from 1; the gallery entry's bytes are kept here.
        val gallery = shadowOf(app.contentResolver)
        val written = ByteArrayOutputStream()
        // Starting insert ids at 1 makes the new row's URI known in advance, so the stream
        // registered for that URI receives the image bytes.
        gallery.setNextDatabaseIdForInserts(1)
        gallery.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written)
        // getOrThrow turns any failure of the save into the test's error.
        val uri = saveCustomerServiceQrToGallery(app).getOrThrow()
        val insert = gallery.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals(Environment.DIRECTORY_PICTURES, insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), uri)
        // A PNG file starts with one signature byte followed by the ASCII letters PNG, so bytes 1
        // to 3 read as PNG.
        assertEquals("PNG", String(written.toByteArray(), 1, 3))
    }

    @Test
    fun rateUsOpensTheMarket() {
        show()
        compose.onNodeWithText("给我们评分").performScrollTo().performClick()
        // When nothing was started, the error message includes the market helper's Result to show
        // why.
        val intent = shadowOf(app).nextStartedActivity ?: error("no activity started: $marketResult")
        // The market is opened with ACTION_VIEW on the details URI, with the app's package id as
        // the query.
        assertEquals(Intent.ACTION_VIEW to Uri.parse("market://details?id=stu.elrozo.cn"), intent.action to intent.data)
    }
}
