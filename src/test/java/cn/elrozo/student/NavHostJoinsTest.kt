package cn.elrozo.student

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
    private fun login() = runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }

    private fun loginAndLaunch() = login().let { launch() }

    /** Waits for a text and taps it, scrolling to it first where it lies in a scrolling list. */
    private fun click(text: String) {
        try { compose.waitUntilShown(text) } catch (e: Throwable) { println("DUMP " + compose.onRoot().printToString(Int.MAX_VALUE)); throw e }
        compose.onNodeWithText(text).run { runCatching { performScrollTo() }; performClick() }
    }

    @Test
    fun aFailedExamOffersTheUpsellThatLeadsToThePayment() {
        loginAndLaunch().use {
            closeMijiPopup()
            click("科目一")
            click("模拟考试")
            compose.waitUntilShown("考场全真模拟考试 （无语音无技巧）")
            click("考场全真模拟考试 （无语音无技巧）")
            click("确定")
            compose.waitUntilShown("交卷")
            click("交卷")
            click("确定")
            compose.waitUntilShown("¥13.9/月 解锁冲刺包")
            click("¥13.9/月 解锁冲刺包")
            compose.waitUntilShown("支付")
        }
    }

    @Test
    fun aPaidSkillLessonLeadsAnUnpaidLearnerToThePayment() {
        loginAndLaunch().use {
            closeMijiPopup()
            click("科目一")
            click("通关技巧")
            compose.waitUntilShown("法规记分技巧")
            click("法规记分技巧")
            compose.waitUntilShown("记分规则速记")
            click("记分规则速记")
            compose.waitUntilShown("支付")
        }
    }

    @Test
    fun aBankOpenedFromMyBanksShowsOnTheLightGroupsAndIsStored() {
        login()
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        runBlocking {
            val draft = stub.container.lightRepository.analyzeImages(listOf(jpeg.toByteArray()), "440000", "440300", "3102", "")
            stub.container.lightRepository.saveCustomBank(draft.batchId, "440000", "440300", "3102", draft.fieldName, "", draft.items)
        }
        val selection = stub.container.practicalSelectionStore
        launch().use {
            runBlocking { selection.select("k3", PracticalField("3001", "广州华快科目三考场", "华快")) }
            closeMijiPopup()
            click("科目三")
            click("灯光模拟练习")
            try { compose.waitUntilShown("我的题库") } catch (e: Throwable) { println("DUMP " + compose.onRoot().printToString(Int.MAX_VALUE)); throw e }
            click("我的题库")
            compose.waitUntilShown("4 条指令 · 已生效")
            click("去练习")
            compose.waitUntilShown { runBlocking { selection.selection.first() }.k3Field?.id == "3102" }
            compose.waitUntilShown("宝安")
        }
    }
}
