/*
 * Renders SchoolLeadScreen for each lead kind against the stub server and checks what reaches the
 * server's schoolLeads store. The @Before step selects Guangzhou in the practical selection store,
 * and show checks that the form reads that city back. The helpers are meant to run in the order
 * show, fillNameAndAddress, submit, awaitSent. awaitSent waits for onClose and the success toast,
 * after which exactly one lead is expected in the store.
 */
package cn.elrozo.student.ui.school

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.school.SchoolLeadKind
import cn.elrozo.student.stubs.s
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The three lead forms, as the NavHost opens them for xueyuan01 (member 1001) in Guangzhou, without a location fix. */
@RunWith(RobolectricTestRunner::class)
class SchoolLeadScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Both flags are set only by the screen's callbacks and stay false if those callbacks never
     * run, which the refusal test relies on.
     */
    private var closed = false
    private var privacyOpened = false
    /**
     * A getter, so each read goes to the store again and sees leads added after a submit.
     */
    private val leads get() = stub.server.store.schoolLeads

    @Before
    fun guangzhou() {
        // Stores city id 440100 with its name; show later asserts that the form displays
        // "所在城市：广州市".
        runBlocking { stub.container.practicalSelectionStore.selectCity("440100", "广州市") }
    }

    private fun show(kind: SchoolLeadKind) {
        val container = stub.container
        compose.setContent {
            StudentTheme {
                SchoolLeadScreen(
                    leadKind = kind,
                    repository = container.schoolRepository,
                    practicalSelectionStore = container.practicalSelectionStore,
                    locationProvider = container.schoolLocationProvider,
                    hasPracticalField = false,
                    memberId = "1001",
                    phone = "13800138000",
                    onBack = {},
                    onClose = { closed = true },
                    onOpenPrivacy = { privacyOpened = true },
                )
            }
        }
        // Waits for the default licence chip, so the form has finished composing before the city
        // check and any text input.
        compose.waitUntilShown("小车（C1/C2）")
        compose.onNodeWithText("所在城市：广州市").assertExists()
    }

    private fun fillNameAndAddress() {
        compose.onNodeWithText("您的称呼").performTextInput("小林")
        compose.onNodeWithText("学车地址").performTextInput("广州市天河区体育西路")
    }

    /**
     * Picks a licence chip first and then taps the submit button; performScrollTo brings each node
     * on screen before the click, and the default chip is the small-car one.
     */
    private fun submit(label: String, licence: String = "小车（C1/C2）") {
        compose.onNodeWithText(licence).performScrollTo().performClick()
        compose.onNodeWithText(label).performScrollTo().performClick()
    }

    /**
     * Submitting is asynchronous, so this polls until onClose sets closed and only then reads the
     * latest toast.
     */
    private fun awaitSent() {
        compose.waitUntilShown { closed }
        assertEquals("提交成功，稍后会有专人联系你", ShadowToast.getTextOfLatestToast())
    }

    /** At 360dp with real fonts, where the four licence chips need two lines: 摩托车 is the fourth. */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun findASchoolFormReachesTheServer() {
        show(SchoolLeadKind.FindSchool)
        compose.onNodeWithText("帮我选驾校").assertExists()
        fillNameAndAddress()
        submit("立即提交", "摩托车（D/E/F）")
        awaitSent()
        // single() fails if the store holds no lead or more than one.
        val lead = leads.single()
        // The phone comes from the phone argument because the test never types one, and member_id
        // comes from memberId "1001". Tapping the motorbike chip is expected to send driver_type
        // "e", and a find-school lead is expected to send form_type "2", against "1" for a free
        // trial and "3" for a study demand in the tests below.
        assertEquals(listOf("2", "小林", "13800138000", "广州市天河区体育西路", "广州市", "e", "1001"),
            listOf("form_type", "name", "phone", "address", "city", "driver_type", "member_id").map { lead.s(it) })
    }

    @Test
    fun freeTrialFormReachesTheServer() {
        show(SchoolLeadKind.FreeTrial)
        compose.onNodeWithText("免费试学一节课").assertExists()
        fillNameAndAddress()
        submit("预约试学")
        awaitSent()
        assertEquals("1" to "小林", leads.single().let { it.s("form_type") to it.s("name") })
    }

    @Test
    fun studyDemandFormSendsTheIdentity() {
        show(SchoolLeadKind.StudyDemand)
        // The study-demand form has no name field, so fillNameAndAddress is not used here.
        compose.onNodeWithText("您的称呼").assertDoesNotExist()
        compose.onNodeWithText("上班族").performScrollTo().performClick()
        submit("发布需求")
        awaitSent()
        // Choosing the 上班族 chip is expected to arrive as study_type "2".
        assertEquals("3" to "2", leads.single().let { it.s("form_type") to it.s("study_type") })
    }

    @Test
    fun aBadPhoneNumberOrAMissingLicenceTypeIsRefusedBeforeSending() {
        show(SchoolLeadKind.FindSchool)
        fillNameAndAddress()
        // Submits with no licence chip chosen, which should only show the licence-type error.
        compose.onNodeWithText("立即提交").performScrollTo().performClick()
        compose.waitUntilShown("请选择驾照类型")
        compose.onNodeWithText("手机号码").performTextClearance()
        // The number has 10 digits, one short of the 11 that the error message asks for.
        compose.onNodeWithText("手机号码").performTextInput("1280013800")
        submit("立即提交")
        compose.waitUntilShown("请输入正确的 11 位手机号码")
        // Neither refusal may close the screen or store a lead.
        assertFalse(closed)
        assertTrue(leads.isEmpty())
    }

    @Test
    fun thePrivacyPolicyOpensFromTheForm() {
        show(SchoolLeadKind.FreeTrial)
        compose.onNodeWithText("《隐私政策》").performScrollTo().performClick()
        assertTrue(privacyOpened)
    }
}
