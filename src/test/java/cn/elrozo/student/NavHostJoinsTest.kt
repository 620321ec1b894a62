/*
 * Checks what the navigation host passes between screens by walking from the launcher to the exam,
 * skills and light screens. The fixed 360×800 dp screen sets which items lie off screen and need
 * scrolling. click waits for a text and taps it, scrolling to it first. saveBank writes a
 * recognised bank through the repository before the app runs, and the tests then find it on
 * screen.
 */
package cn.elrozo.student

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import cn.elrozo.student.data.practical.PracticalField
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What the NavHost hands the exam, skills and light screens, run from the launcher against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class NavHostJoinsTest : LauncherTest() {
    /**
     * The session is stored before launch, so the app starts logged in.
     */
    private fun loginAndLaunch(): ActivityScenario<MainActivity> {
        login()
        return launch()
    }

    /** Waits for a text and taps it, scrolling to it first where it lies in a scrolling list. */
    private fun click(text: String) {
        compose.waitUntilShown(text)
        // performScrollTo throws when the node has no scrollable ancestor. runCatching swallows
        // that failure, so the tap still happens for nodes outside lists.
        compose.onNodeWithText(text).run { runCatching { performScrollTo() }; performClick() }
    }

    /** Saves a recognised bank for a field of Shenzhen (a new custom field when fieldId is blank), as the upload screen does. */
    private fun saveBank(fieldId: String, fieldName: String) = runBlocking {
        // Builds a small yellow 40×30 image and encodes it in memory as a JPEG at quality 90, to
        // serve as the uploaded photo.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The draft holds the batch id, a recognised field name and the items. All three are
        // passed straight on to the save.
        val draft = stub.container.lightRepository.analyzeImages(listOf(jpeg.toByteArray()), "440000", "440300", fieldId, fieldName)
        // A blank field name falls back to the draft's name. The returned field id is what the
        // test later expects in the selection.
        stub.container.lightRepository.saveCustomBank(draft.batchId, "440000", "440300", fieldId, fieldName.ifBlank { draft.fieldName }, "", draft.items)
    }

    /**
     * Runs a full exam with no answers, which ends in a failure whose upsell leads to the payment
     * screen.
     */
    @Test
    fun aFailedExamOffersTheUpsellThatLeadsToThePayment() {
        loginAndLaunch().use {
            closeMijiPopup()
            click("科目一")
            click("模拟考试")
            click("考场全真模拟考试 （无语音无技巧）")
            click("确定")
            click("交卷")
            click("确定")
            click("¥13.9/月 解锁冲刺包")
            compose.waitUntilShown("支付")
        }
    }

    /**
     * Opens a paid lesson while unpaid, which goes straight to the payment screen.
     */
    @Test
    fun aPaidSkillLessonLeadsAnUnpaidLearnerToThePayment() {
        loginAndLaunch().use {
            closeMijiPopup()
            click("科目一")
            click("通关技巧")
            click("法规记分技巧")
            click("记分规则速记")
            compose.waitUntilShown("支付")
        }
    }

    /**
     * The bank is stored under the 440300 city code, while the selection is first set to another
     * city and field. Opening the bank must move the selection to the bank's field and city.
     */
    @Test
    fun aBankOpenedFromMyBanksIsStoredWithItsCityAndTheLandingUploadsForIt() {
        login()
        val field = saveBank("", "坪山碧岭考场").fieldId
        val selection = stub.container.practicalSelectionStore
        launch().use { scenario ->
            runBlocking {
                // The selection is changed after launch so the app sees it through the store's
                // flow.
                selection.selectCity("440100", "广州市")
                selection.select("k3", PracticalField("3001", "广州华快科目三考场", "华快"))
            }
            closeMijiPopup()
            click("科目三")
            click("灯光模拟练习")
            click("我的题库")
            compose.waitUntilShown("4 条指令 · 已生效")
            click("去练习")
            // Polls the store until both the field id and the city code match the saved bank.
            compose.waitUntilShown { runBlocking { selection.selection.first() }.let { it.k3Field?.id == field && it.cityId == "440300" } }
            compose.waitUntilShown("坪山碧岭")
            // The 3D landing reads the stored city and field, and hands their ids to the upload.
            scenario.pressBack()
            click("灯光模拟")
            click("上传灯光表免费练")
            compose.waitUntilShown("选择照片")
            // The upload screen must show all three pieces as substrings, taken from the stored
            // city and field.
            compose.waitUntilShown { listOf("粤", "深圳", "坪山碧岭").all { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() } }
        }
    }

    /**
     * Sets the k3 field, walks from the lesson into the unpaid 3D landing, then checks that back
     * returns to the lesson with its collection still listed.
     */
    @Test
    fun backFromTheLandingThatTheCockpitSentAnUnpaidLearnerToReturnsToTheLesson() {
        login()
        launch().use { scenario ->
            runBlocking { stub.container.practicalSelectionStore.select("k3", PracticalField("3001", "广州华快科目三考场", "华快")) }
            closeMijiPopup()
            click("科目三")
            click("华快考场线路一 全程实拍讲解")
            compose.waitUntilShown("合集列表")
            // The collection is a lazy row; the 3D light lesson lies past its right edge.
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performScrollToNode(hasText("华快考场 3D灯光模拟"))
            click("华快考场 3D灯光模拟")
            // This line belongs to the landing that an unpaid learner is sent to.
            compose.waitUntilShown("仅限当前考场使用，更换考场需另行开通")
            scenario.pressBack()
            // Waits until the landing's text is gone before asserting that the lesson item is
            // back.
            compose.waitUntilShown { compose.onAllNodesWithText("仅限当前考场使用，更换考场需另行开通").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("华快考场 3D灯光模拟").assertExists()
        }
    }
}
