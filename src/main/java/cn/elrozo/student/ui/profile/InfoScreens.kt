/*
 * Renders two static information pages in Compose: a list of third-party SDK disclosures and an
 * About page. Both screens register a BackHandler and show a UniNavigationBar wired to the same
 * onBack callback, so the system back gesture and the bar's back button act the same way. The
 * About page opens external pages through a local openUrl helper. If that helper fails, it writes
 * an error string into remembered state, and the next recomposition shows it in red. AboutLine
 * gives each About row the same divider-framed look and is clickable only when given a handler.
 */
package cn.elrozo.student.ui.profile

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.student.R
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.theme.textSecondary

/**
 * Each entry holds three strings, which the screen shows as the name, the purpose and the data
 * handled; name doubles as the list key, so no two entries may share one.
 */
private val currentSdkDisclosures = listOf(
    SdkDisclosure(
        "Android System WebView",
        "展示支付、协议及保留的业务 H5 页面",
        "页面请求所需的网络地址与业务参数；仅允许配置的 HTTPS 主机",
    ),
    SdkDisclosure(
        "Square Retrofit / OkHttp / Gson",
        "调用安途学车服务端并解析响应",
        "用户主动发起业务所需的请求字段与登录 access-token；组件本身不独立采集设备标识",
    ),
    SdkDisclosure(
        "Coil",
        "加载题目、头像、驾校与课程图片",
        "白名单图片地址及网络请求基础信息；不读取通讯录、设备标识或应用列表",
    ),
)

@Composable
fun SdkDisclosureScreen(
    onBack: () -> Unit,
) {
    // Intercepts system back only while this screen is in composition, so the caller decides where
    // back leads.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Color.White).navigationBarsPadding()) {
        UniNavigationBar(onBack, "第三方SDK目录")
        // weight(1f) gives the list all height left under the navigation bar, so it scrolls
        // instead of pushing past the screen.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Compose rejects duplicate keys in a lazy list, so adding an entry whose name repeats
            // an existing one fails at runtime.
            items(currentSdkDisclosures, key = SdkDisclosure::name) { sdk ->
                Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Text(sdk.name, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(7.dp))
                    Text("用途：${sdk.purpose}", color = Color(0xFF333333), lineHeight = 22.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("处理信息：${sdk.data}", color = Color(0xFF555555), fontSize = 14.sp, lineHeight = 21.sp)
                }
            }
        }
    }
}

@Composable
fun AboutScreen(
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    var message by remember { mutableStateOf("") }
    // Any Throwable from startActivity, such as no app able to handle the VIEW intent, is caught
    // and turned into the on-screen message instead of crashing the page.
    fun openUrl(url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) {
            message = "无法打开外部网页"
        }
    }

    Column(Modifier.fillMaxSize().background(Color.White).navigationBarsPadding()) {
        UniNavigationBar(onBack, "关于我们")
        Column(Modifier.weight(1f).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(30.dp))
            Image(
                painter = painterResource(R.drawable.app_icon),
                contentDescription = "安途学车",
                modifier = Modifier.size(100.dp),
            )
            Spacer(Modifier.height(16.dp))
            Text("安途学车", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("版本号：1.6.30", modifier = Modifier.padding(top = 13.dp), color = Color(0xFF999999))
            Spacer(Modifier.height(31.dp))
            AboutLine("官方网站：www.antuxueche.example") { openUrl("https://www.antuxueche.example/") }
            Spacer(Modifier.height(10.dp))
            AboutLine("公众号：安途助手")
            // The message starts empty and hidden; once a launch fails it stays visible for as
            // long as this remembered state lives.
            if (message.isNotBlank()) {
                Text(message, Modifier.padding(top = 14.dp), color = Color(0xFFD93025))
            }
            Spacer(Modifier.weight(1f))
            // The whole footer text is one click target that opens the registry site through the
            // same openUrl path.
            Text(
                "安途学车 版权所有\nCopyright © 2026 All Rights Reserved\n粤ICP备12345678号-1A >",
                Modifier
                    .clickable { openUrl("https://beian.miit.gov.cn/") }
                    .padding(bottom = 16.dp),
                color = textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )
        }
    }
}

/**
 * With a null onClick the row gets no clickable modifier, so it has no ripple and no click
 * semantics.
 */
@Composable
private fun AboutLine(text: String, onClick: (() -> Unit)? = null) {
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Each row draws its own top and bottom divider, so stacked rows show two separate lines
        // with the 10dp spacer between them.
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
        Text(text, modifier = Modifier.padding(vertical = 17.dp), color = Color(0xFF1F2329), fontSize = 16.sp)
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
    }
}
