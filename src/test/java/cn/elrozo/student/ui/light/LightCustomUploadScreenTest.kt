/*
 * Robolectric tests drive LightCustomUploadScreen against the stub server: picking a photo,
 * running recognition, checking the monthly quota text, editing the recognised items, saving them
 * as a bank, and listing, opening and deleting saved banks. A custom ActivityResultRegistry is
 * provided through LocalActivityResultRegistryOwner, so every launch the screen makes is answered
 * at once with whatever URI the picked field holds at that moment; tests set picked before
 * clicking the picker button. Server-side effects are read from the stub's light store (uploads,
 * files, junk, banks), and onUploaded calls are collected in uploaded. Network replies arrive on
 * the main looper, so the waits idle that looper in small steps while polling the semantics tree.
 */
package cn.elrozo.student.ui.light

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * LightCustomUploadScreen with the container's LightRepository against the stub server.
 * The photo picker (GetContent) is answered by a registry that hands back a file:// URI, as the
 * system picker would; native graphics make Bitmap.compress write a real JPEG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
class LightCustomUploadScreenTest {
    /**
     * Order 0 starts the stub server before the activity and Compose rules, so stub.container is
     * ready when content is set.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val host = ComponentActivityRule()

    @get:Rule(order = 2)
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    /**
     * This is a getter, so each read reaches the store of the current stub server instead of a
     * value captured when the test object was built.
     */
    private val light get() = stub.server.store.light
    /**
     * Each onUploaded call adds one list holding the field id, field name, province id and city
     * id, in that order. Tests use single() to assert that exactly one call happened.
     */
    private val uploaded = mutableListOf<List<String>>()
    /**
     * Tests set this before each picker click; it stays Uri.EMPTY until then.
     */
    private var picked: Uri = Uri.EMPTY

    private val registry = object : ActivityResultRegistry() {
        // Ignores the contract and input and dispatches picked synchronously under the same
        // request code. The screen's launcher callback therefore receives the URI as if a picker
        // had returned it.
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, picked)
        }
    }

    private fun login() = runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }

    /** As the light-custom-upload route calls it, for Shenzhen (440300) and a field id. */
    private fun show(fieldId: String, tab: LightUploadTab = LightUploadTab.Upload) = composeRule.setContent {
        // Replaces the activity's registry for everything inside, so the screen's GetContent
        // launcher registers with the object above.
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
            override val activityResultRegistry = registry
        }) {
            StudentTheme {
                // fieldName is passed empty. The tests later see the field name come back from
                // recognition, both in the result form and in onUploaded.
                LightCustomUploadScreen(
                    repository = stub.container.lightRepository,
                    provinceId = "440000",
                    cityId = "440300",
                    fieldId = fieldId,
                    fieldName = "",
                    initialTab = tab,
                    onBack = {},
                    onUploaded = { fieldId, fieldName, provinceId, cityId -> uploaded += listOf(fieldId, fieldName, provinceId, cityId) },
                )
            }
        }
    }

    /**
     * Draws a 40 by 30 solid yellow bitmap and compresses it at quality 90. Under native graphics
     * mode the bytes form a real JPEG.
     */
    private fun jpegBytes(): ByteArray {
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    private fun file(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) })

    /**
     * Each poll idles the main looper for 20 ms so network replies and state updates land, then
     * checks whether any node shows the text. waitUntil throws after millis if the text never
     * appears.
     */
    private fun waitForText(text: String, millis: Long = 5_000) = composeRule.waitUntil(timeoutMillis = millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * performScrollTo brings the node into view before the click. onNodeWithText fails if no node,
     * or more than one node, carries the text.
     */
    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()

    /** Picks the photo through the screen's picker button and starts recognition. */
    private fun pickAndAnalyze(uri: Uri) {
        picked = uri
        // The picker button reads 选择照片 before a photo is chosen and 重新选择 after. Waiting for 重新选择
        // confirms that the dispatched URI reached the screen.
        click(if (composeRule.onAllNodesWithText("重新选择").fetchSemanticsNodes().isEmpty()) "选择照片" else "重新选择")
        waitForText("重新选择")
        // The field choice loads after the quota; the button is enabled once both are in.
        composeRule.waitUntil(timeoutMillis = 5_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The node must match the text and be enabled, so a disabled button keeps the wait
            // going instead of failing it.
            composeRule.onAllNodes(hasText("开始识别") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        click("开始识别")
    }

    @Test
    fun photoOfTheLightRulesIsRecognisedAndUsesOneOfTheQuota() {
        login()
        show("3102")
        // The quota must show 3 total, 0 used and 3 left before a photo is picked, so recognition
        // is not started ahead of the quota load.
        waitForText("本月可识别 3 次，已用 0 次，剩余 3 次")
        pickAndAnalyze(file("rules.jpg", jpegBytes()))
        waitForText("核对识别结果", 10_000)
        // No official items for this field: the four standard ones per photo, as editable fields.
        composeRule.onNodeWithText("深圳宝安科目三考场").assertExists()
        composeRule.onNodeWithText("请开启前照灯").assertExists()
        composeRule.onNodeWithText("第 4 条").assertExists()
        // The stub holds one upload timestamp under key 1001 and exactly one stored file, whose
        // name ends in .jpg.
        assertEquals(1, light.uploads["1001"]?.size)
        assertTrue(light.files.keys.single().endsWith(".jpg"))
        // Returning to the upload step fetches the quota again, and it now counts this
        // recognition: 3 total, 1 used, 2 left.
        click("重新上传")
        waitForText("本月可识别 3 次，已用 1 次，剩余 2 次")
    }

    @Test
    fun recognitionIsRefusedForACompleteOfficialFieldAShortNameAJunkPhotoAndAnEmptyQuota() {
        login()
        show("3101")
        // Field 3101 already has a full official bank, so the start button stays disabled even
        // after a photo is picked.
        waitForText("该考场已有完整的官方灯光题库，可直接练习，无需上传")
        picked = file("rules.jpg", jpegBytes())
        click("选择照片")
        waitForText("重新选择")
        composeRule.onNodeWithText("开始识别").assertIsNotEnabled()
        // A typed field name needs three characters.
        click("列表里没有我的考场？手动填写")
        composeRule.onNodeWithText("考场名称（至少 3 个字）").performTextClearance()
        // 华快 is two characters, one short of the minimum, so the button stays disabled.
        composeRule.onNodeWithText("考场名称（至少 3 个字）").performTextInput("华快")
        composeRule.onNodeWithText("开始识别").assertIsNotEnabled()
        // performTextInput appends, so the name becomes 华快新场, four characters, and the button
        // turns enabled.
        composeRule.onNodeWithText("考场名称（至少 3 个字）").performTextInput("新场")
        composeRule.onNodeWithText("开始识别").assertIsEnabled()
        // A file that is no image is sent as it is; the server counts it as junk and refuses it.
        light.uploads["1001"] = MutableList(3) { stub.server.now() }
        pickAndAnalyze(file("notes.txt", "not a photo".toByteArray()))
        waitForText("未识别到有效图片")
        // The refusal is counted once in the stub's junk tally for key 1001.
        assertEquals(1, light.junk["1001"])
        // The quota is fetched again after the refusal: all three used, so no more recognition.
        waitForText("本月可识别 3 次，已用 3 次，剩余 0 次")
        composeRule.onNodeWithText("开始识别").assertIsNotEnabled()
    }

    @Test
    fun editedItemsAreSavedAsMyBankAndServedForPractice() {
        login()
        show("3102")
        waitForText("本月可识别 3 次，已用 0 次，剩余 3 次")
        pickAndAnalyze(file("rules.jpg", jpegBytes()))
        waitForText("核对识别结果", 10_000)
        composeRule.onNodeWithText("请开启前照灯").performTextClearance()
        // Once the first instruction is cleared, that item is reached through the first node
        // carrying 语音指令, and the new text goes into it.
        composeRule.onAllNodesWithText("语音指令")[0].performTextInput("请打开前照灯")
        // Tapping the first ＋ raises a value that the saved bank later returns as limiting 6 on
        // the first question.
        composeRule.onAllNodesWithText("＋")[0].performScrollTo().performClick()
        // Index 3 is the fourth item's delete button, so 第 4 条 disappears and only three items
        // remain.
        composeRule.onAllNodesWithText("删除")[3].performScrollTo().performClick()
        composeRule.onNodeWithText("第 4 条").assertDoesNotExist()
        click("保存并生成题库")
        // A successful save reports only through onUploaded, so the wait polls that list instead
        // of looking for a text.
        composeRule.waitUntil(timeoutMillis = 5_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            uploaded.isNotEmpty()
        }
        assertEquals(listOf("3102", "深圳宝安科目三考场", "440000", "440300"), uploaded.single())
        // The light list now serves the saved bank for this field.
        val questions = runBlocking { stub.container.lightRepository.questions(0, "3102") }
        // Four recognised items minus the one deleted leaves 3 questions. The first question
        // carries the edited instruction and the raised limiting value.
        assertEquals(3, questions.size)
        assertEquals("请打开前照灯", questions[0].title)
        assertEquals(6, questions[0].limiting)
    }

    @Test
    fun saveIsRefusedForAShortNameABlankInstructionAndNoItems() {
        login()
        show("3102")
        waitForText("本月可识别 3 次，已用 0 次，剩余 3 次")
        pickAndAnalyze(file("rules.jpg", jpegBytes()))
        waitForText("核对识别结果", 10_000)
        composeRule.onNodeWithText("深圳宝安科目三考场").performTextClearance()
        // After clearing, the empty field is found by its label 考场名称. 宝安 has two characters, under
        // the minimum of three.
        composeRule.onNodeWithText("考场名称").performTextInput("宝安")
        click("保存并生成题库")
        waitForText("请填写完整的考场名称（至少 3 个字）")
        // Appending 考场 makes 宝安考场, four characters, so the next save gets past the name check.
        composeRule.onNodeWithText("宝安").performTextInput("考场")
        // The server checks every instruction.
        composeRule.onNodeWithText("请开启前照灯").performTextClearance()
        click("保存并生成题库")
        // The first item's instruction is now blank, so the error names question 1.
        waitForText("第1题缺少题目")
        // Deleting index 0 four times removes every item, so the third save breaks the rule that
        // at least one opening, one middle and one closing instruction must remain.
        repeat(4) { composeRule.onAllNodesWithText("删除")[0].performScrollTo().performClick() }
        click("保存并生成题库")
        waitForText("请至少保留 1 条开头、1 条中间和 1 条结束指令")
        // None of the three refused saves stored a bank or called onUploaded.
        assertTrue(light.banks.isEmpty())
        assertTrue(uploaded.isEmpty())
    }

    @Test
    fun myBanksAreListedOpenedAndDeleted() {
        login()
        val repository = stub.container.lightRepository
        runBlocking {
            // Recognises and saves through the repository directly, keeping the name and the four
            // items unchanged, so the Mine tab has one bank to list.
            val draft = repository.analyzeImages(listOf(jpegBytes()), "440000", "440300", "3102", "")
            repository.saveCustomBank(draft.batchId, "440000", "440300", "3102", draft.fieldName, "", draft.items)
        }
        show("3102", LightUploadTab.Mine)
        waitForText("4 条指令 · 已生效")
        click("去练习")
        // 去练习 reports through the same onUploaded callback, with the bank's field, name, province
        // and city.
        assertEquals(listOf("3102", "深圳宝安科目三考场", "440000", "440300"), uploaded.single())
        click("删除")
        waitForText("确定删除「深圳宝安科目三考场」吗？删除后不能恢复。")
        // The dialog's confirm button is also labelled 删除, so the last match is taken rather than
        // the list item's button.
        composeRule.onAllNodesWithText("删除").onLast().performClick()
        waitForText("还没有上传过灯光题库")
        assertTrue(light.banks.isEmpty())
    }
}
