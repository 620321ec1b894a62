/*
 * Robolectric tests run LightGroupScreen against the stub server, using the container's light
 * repository, config URLs and stored practical selection. They cover group practice and answer
 * judging, the voice prompt's URL, choosing province, city and field and storing the choice as k3,
 * the stored light or dark theme, and the repair of missing voice prompts. A separate
 * ViewModelStoreOwner is provided through LocalViewModelStoreOwner, so a test can later reach the
 * screen's view model by key and read its player by reflection. All waiting goes through settle,
 * which moves the main looper and the Compose clock together so that network replies and timed
 * judging both advance.
 */
package cn.elrozo.student.ui.light

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.media3.exoplayer.ExoPlayer
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.light.LightGroupTheme
import cn.elrozo.student.data.practical.PracticalField
import cn.elrozo.student.ui.theme.StudentTheme
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The light group page with the container's LightRepository and stores, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class LightGroupScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val host = ComponentActivityRule()

    @get:Rule(order = 2)
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The owner lives as long as the test, so view models the screen creates stay in this store
     * and voiceUrl can look them up.
     */
    private val owner = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }

    /** As the NavHost's light-group route calls it; the owner stands in for the route's back stack entry. */
    private fun show(fieldId: String) = composeRule.setContent {
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
            StudentTheme {
                // selection is read synchronously with runBlocking while the content composes,
                // taking the store's current value.
                LightGroupScreen(
                    repository = stub.container.lightRepository,
                    mediaBaseUrl = stub.container.config.mediaBaseUrl,
                    cdnBaseUrl = stub.container.config.cdnBaseUrl,
                    initialFieldId = fieldId,
                    selection = runBlocking { stub.container.practicalSelectionStore.selection.first() },
                    onBack = {},
                    onOpenCustomUpload = { _, _, _, _ -> },
                    onOpenMyVideos = { _, _, _, _ -> },
                    onLogin = {},
                    isLoggedIn = true,
                )
            }
        }
    }

    @Test
    fun aGroupPlaysItsVoiceAndJudgesARightAndAWrongAnswerInTime() {
        show("3001")
        waitFor("灯光组3")
        composeRule.onNodeWithText("灯光组3").performScrollTo().performClick()
        waitFor("请开启前照灯")
        composeRule.onNodeWithText("灯光组3  第 1/7 题").assertExists()
        // The first question's prompt must be set on the player as the stub server's
        // files/voice/light-101.mp3.
        assertEquals(stub.server.baseUrl + "files/voice/light-101.mp3", voiceUrl("3001"))
        composeRule.onNodeWithText("近/前照灯").performScrollTo().performClick()
        // Half-second steps let the judging delays run out. The feedback then shows the expected
        // answer.
        waitFor("回答正确", stepMillis = 500)
        composeRule.onNodeWithText("正确答案：近光灯").assertExists()
        // The next question: alternate twice within the time; once is a wrong answer.
        waitFor("夜间通过急弯", stepMillis = 500)
        // A single down and up counts as one alternation, so the answer is judged wrong and the
        // count reads 1/2.
        composeRule.onNodeWithText("远近交替").performScrollTo().performTouchInput { down(center); up() }
        waitFor("回答错误", stepMillis = 500)
        composeRule.onNodeWithText("正确答案：近光灯 + 远近交替").assertExists()
        composeRule.onNodeWithText("您的操作：近光灯 + 远近交替（远近交替 1/2 次）").assertExists()
    }

    /** Group 5 asks 路边临时停车 (示廓灯 + 危险警报灯) and then for the near beam; hazard turns off again at 360dp. */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    fun theHazardSwitchTurnsOffAgainAndTheNextAnswerCounts() {
        show("3001")
        waitFor("灯光组5")
        composeRule.onNodeWithText("灯光组5").performScrollTo().performClick()
        waitFor("路边临时停车", stepMillis = 500)
        listOf("示廓灯", "危险警报灯").forEach(::tap)
        waitFor("夜间在有路灯、照明良好的道路上行驶", stepMillis = 500)
        // The first answer left the marker and hazard lights on. Tapping them again switches them
        // off before the near beam, and the result shows only 近光灯, so the earlier switches do not
        // carry into the next answer.
        listOf("危险警报灯", "示廓灯", "近/前照灯").forEach(::tap)
        waitFor("回答正确", stepMillis = 500)
        composeRule.onNodeWithText("您的操作：近光灯").assertExists()
    }

    private fun tap(label: String) = composeRule.onNodeWithText(label).performScrollTo().performClick()

    @Test
    fun theFieldIsChosenByProvinceCityAndFieldAndStoredAsK3() {
        // Stores Guangzhou and field 3001 as the k3 choice, so with an empty initial field id the
        // screen opens with groups and the 粤 province shown.
        val store = stub.container.practicalSelectionStore
        runBlocking {
            store.selectCity("440100", "广州市")
            store.select("k3", PracticalField("3001", "广州华快科目三考场", "华快"))
        }
        show("")
        waitFor("灯光组1")
        // Tapping the province opens the province list; choosing 京 and then 北京 loads that city's
        // fields.
        composeRule.onNodeWithText("粤").performClick()
        waitFor("京")
        composeRule.onNodeWithText("京").performClick()
        waitFor("北京")
        composeRule.onNodeWithText("北京").performClick()
        waitFor("北京丰台科目三考场")
        // The field list shows each field's bank state: one field has no bank, another has a bank
        // of ten questions.
        composeRule.onNodeWithText("暂无总题库").assertExists()
        composeRule.onNodeWithText("总题库10题").assertExists()
        // A field without a light bank says so and offers the upload.
        composeRule.onNodeWithText("北京丰台科目三考场").performClick()
        // Choosing a field with no light bank opens a dialog. After 知道了 dismisses it, a notice
        // stays on the page.
        waitFor("暂无灯光题库")
        composeRule.onNodeWithText("知道了").performClick()
        composeRule.onNodeWithText("当前考场暂未收录灯光题库").assertExists()
        // The chosen field's short name 丰台 reopens the field list.
        composeRule.onNodeWithText("丰台").performClick()
        waitFor("北京朝阳科目三考场")
        composeRule.onNodeWithText("北京朝阳科目三考场").performClick()
        waitFor("灯光组1")
        composeRule.onNodeWithText("朝阳").assertExists()
        val stored = runBlocking { store.selection.first() }
        // Choosing 北京朝阳科目三考场 writes field 3201 and city 110100 to the store's k3 slot, replacing
        // the Guangzhou choice.
        assertEquals("3201" to "110100", stored.k3Field?.id to stored.cityId)
    }

    @Test
    fun theThemeSwitchIsStored() {
        val preferences = stub.container.lightPreferencesStore
        // Starting from Dark, the toggle reads 浅色. Tapping it switches to Light, the label turns
        // to 深色, and the preference store holds Light.
        runBlocking { preferences.setTheme(LightGroupTheme.Dark) }
        show("3001")
        waitFor("浅色")
        composeRule.onNodeWithText("浅色").performClick()
        waitFor("深色")
        assertEquals(LightGroupTheme.Light, runBlocking { preferences.theme.first() })
    }

    @Test
    fun missingVoicePromptsAreRepaired() {
        // This test alone logs in before showing the screen.
        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        show("3002")
        // Field 3002 starts with nine questions missing a voice prompt, and the stub records nine
        // repaired entries afterwards.
        waitFor("当前考场有 9 道题缺少语音")
        composeRule.onNodeWithText("补齐语音").performScrollTo().performClick()
        waitFor("已修复9条语音")
        // The bank is loaded again, now with a voice for every question.
        composeRule.waitUntil(5_000) { settle(50); composeRule.onAllNodesWithText("缺少语音", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(9, stub.server.store.light.repaired.size)
    }

    /** The prompt's URL as set on the screen's player (its ExoPlayer is private). */
    private fun voiceUrl(fieldId: String): String? {
        // The key is light-group- plus the field id and must match the key the screen uses.
        // checkNotNull fails if the view model was not created under that key.
        val viewModel = checkNotNull(owner.viewModelStore["light-group-$fieldId"])
        // Reflection reads the private audioPlayer field and then its exoPlayer field. Renaming
        // either field breaks this helper at run time.
        val player = viewModel.javaClass.getDeclaredField("audioPlayer").apply { isAccessible = true }.get(viewModel)!!
        val exo = player.javaClass.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(player) as ExoPlayer
        // Returns null when no media item is set on the player.
        return exo.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    // The network answers on the main looper and the judging runs on delays there, so the looper
    // and the compose clock are moved on together.
    private fun settle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        composeRule.mainClock.advanceTimeBy(millis)
    }

    /**
     * Fails after 20 seconds. Each poll moves both clocks by stepMillis, so a larger step gets
     * past long judging delays in fewer polls.
     */
    private fun waitFor(text: String, stepMillis: Long = 50) = composeRule.waitUntil(timeoutMillis = 20_000) {
        settle(stepMillis)
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }
}
