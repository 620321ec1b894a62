package cn.elrozo.student.ui.payment

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.ElrozoApplication
import cn.elrozo.student.findWebView
import cn.elrozo.student.ui.theme.StudentTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The H5 pay page. The page lives on the pay site, not on the stub server, so the
 * container keeps its BuildConfig (https) addresses here; the WebView's client is driven with the
 * addresses the pay page would open.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentWebScreenTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val config get() = (RuntimeEnvironment.getApplication() as ElrozoApplication).container.config
    private val paid = mutableListOf<String>()

    /** As PaymentWebEntry calls it, for a logged-in learner paying for a subject. */
    private fun show(subject: String, fieldId: String = ""): WebView {
        compose.setContent {
            StudentTheme {
                PaymentWebScreen(
                    apiBaseUrl = config.payBaseUrl,
                    h5BaseUrl = config.h5BaseUrl,
                    accessToken = "token-1001",
                    subject = subject,
                    fieldId = fieldId,
                    lessonId = "",
                    onBack = {},
                    onPaid = { paid += it },
                )
            }
        }
        compose.waitForIdle()
        return findWebView(compose.activity.window.decorView)
    }

    /** The pay page asks to open [url], as the WebView would ask its client. */
    private fun WebView.open(url: String, referer: String? = null): Boolean {
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = referer?.let { mapOf("Referer" to it) }.orEmpty()
        }
        return shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, request)
    }

    @Test
    fun payForASubjectThenLandOnItsStatus() {
        val web = show(subject = "k2", fieldId = "7")
        assertEquals(
            "https://h5pay.learner-app.example/pay/k2?accessToken=token-1001&platform=android&channel_id=1&field_id=7&is_vip=1&lesson_id=",
            shadowOf(web).lastLoadedUrl,
        )
        // The pay page itself may navigate; the paid order's status page ends it.
        assertFalse(web.open("https://h5pay.learner-app.example/pay/k2/confirm"))
        assertTrue(web.open("https://m.learner-app.example/pages/pay14/paystatus?out_trade_no=T2027001"))
        assertEquals(listOf("T2027001"), paid)
    }

    @Test
    fun addressesThePayPageOpensAreHandedOffReloadedOrBlocked() {
        val web = show(subject = "k1")
        val app = shadowOf(RuntimeEnvironment.getApplication())

        // The WeChat app is handed the weixin:// link.
        assertTrue(web.open("weixin://wap/pay?prepayid=wx1"))
        val started = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "weixin://wap/pay?prepayid=wx1", started.action to started.dataString)

        // Without the Alipay app the learner is told so.
        app.checkActivities(true)
        assertTrue(web.open("alipays://platformapi/startapp?appId=20000067"))
        assertEquals("未安装支付宝，无法完成支付", ShadowToast.getTextOfLatestToast())

        // The tenpay page is reloaded once with the pay site as Referer, then allowed.
        val tenpay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=wx1"
        assertTrue(web.open(tenpay))
        assertEquals(tenpay, shadowOf(web).lastLoadedUrl)
        assertEquals(mapOf("Referer" to "https://h5pay.learner-app.example/"), shadowOf(web).lastAdditionalHttpHeaders)
        assertFalse(web.open(tenpay, referer = "https://h5pay.learner-app.example/"))

        // The front end's order page carries the trade number too.
        assertTrue(web.open("https://m.learner-app.example/order/?out_trade_no=T2027002"))
        assertEquals(listOf("T2027002"), paid)

        // Anything else is blocked: another site, plain http, an order page elsewhere.
        for (url in listOf("https://pay.other.example/pay", "http://h5pay.learner-app.example/pay/k1", "https://other.example/order?out_trade_no=T9")) {
            assertTrue(url, web.open(url))
        }
        assertEquals(tenpay, shadowOf(web).lastLoadedUrl)
        assertNull(app.nextStartedActivity)
        assertEquals(listOf("T2027002"), paid)
    }
}
