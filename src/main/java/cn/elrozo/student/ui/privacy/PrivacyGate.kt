/*
 * Shows a consent screen that the user cannot leave until they choose. A white full-screen
 * backdrop with the logo sits behind a modal dialog that holds a title, a scrolling message, a
 * divider and two buttons. The refuse button calls onExit and the agree button calls onAccept. The
 * message is a single annotated string in which three bracketed document titles carry tags. A
 * tapped character offset is checked against those tags and sent to onAgreement, onPolicy or
 * onSdk. No state is kept here; the caller decides what every callback does.
 */
package cn.elrozo.student.ui.privacy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.elrozo.student.R

@Composable
fun PrivacyGate(
    onAccept: () -> Unit,
    onPolicy: () -> Unit,
    onAgreement: () -> Unit,
    onSdk: () -> Unit,
    onExit: () -> Unit,
) {
    // The backdrop fills the screen behind the dialog, so only the centred logo shows around the
    // dialog's edges.
    Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(R.drawable.app_logo),
            contentDescription = "百分驾考",
            modifier = Modifier.size(84.dp),
        )
    }
    // The empty onDismissRequest and both dismiss flags set to false leave the two buttons as the
    // only way out. With usePlatformDefaultWidth off, the Surface's 86% width is used in place of
    // the platform dialog width.
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(.86f).heightIn(max = 590.dp),
            shape = RoundedCornerShape(10.dp),
            color = Color(0xFFF7F7F7),
            shadowElevation = 8.dp,
        ) {
            Column(modifier = Modifier.padding(top = 22.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("个人信息保护指引", modifier = Modifier.fillMaxWidth(), color = PrivacyAccent, fontSize = 19.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(17.dp))
                // weight(1f, false) lets the message shrink when the Surface reaches its 590dp
                // cap, so the title and buttons stay visible, but it never grows past its content.
                // verticalScroll then scrolls the cut-off text, and the padding comes after it so
                // the padding sits inside the scrolled content.
                PrivacyMessage(onPolicy, onAgreement, onSdk, Modifier.weight(1f, false).verticalScroll(rememberScrollState()).padding(horizontal = 22.dp))
                Spacer(Modifier.height(10.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE4E4E4)))
                Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
                    TextButton(
                        onClick = onExit,
                        modifier = Modifier.weight(1f).height(52.dp),
                    ) { Text("不同意", color = PrivacyRefuse, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                    // A 1dp-wide, 52dp-tall vertical divider. The two weighted buttons split the
                    // width that is left after it.
                    Box(Modifier.height(52.dp).size(width = 1.dp, height = 52.dp).background(Color(0xFFE4E4E4)))
                    TextButton(
                        onClick = onAccept,
                        modifier = Modifier.weight(1f).height(52.dp),
                    ) { Text("同意", color = PrivacyAccent, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}

@Composable
private fun PrivacyMessage(onPolicy: () -> Unit, onAgreement: () -> Unit, onSdk: () -> Unit, modifier: Modifier = Modifier) {
    val text = buildAnnotatedString {
        append("为了给您提供更好的服务，特向您说明如下：\n\n")
        append("1. 浏览和使用时，我们会处理保障应用运行所必需的网络状态、应用版本及安全日志信息；\n\n")
        append("2. 只有在您主动使用需要定位的功能时，我们才会申请定位权限，拒绝授权不影响其他无关功能；\n\n")
        append("3. 未经您同意，我们不会向第三方共享您的个人信息，法律法规另有规定或完成您主动选择的服务除外；\n\n")
        append("4. 您可以查询、更正、删除个人信息，也可以通过设置页申请注销账户。\n\n")
        append("我们依据监管要求更新了百分驾考")
        // Each link pushes an annotation, styles its title and then pops. The pop ends the
        // annotation, so the separator appended next ("、", "和" or "。") is not clickable.
        pushStringAnnotation("agreement", "agreement"); withStyle(SpanStyle(color = PrivacyAccent)) { append("《用户服务协议》") }; pop(); append("、")
        pushStringAnnotation("policy", "policy"); withStyle(SpanStyle(color = PrivacyAccent)) { append("《隐私政策》") }; pop(); append("和")
        pushStringAnnotation("sdk", "sdk"); withStyle(SpanStyle(color = PrivacyAccent)) { append("《第三方 SDK 服务商目录》") }; pop(); append("。")
    }
    // This style covers the plain text. The link spans override only its colour.
    val style = TextStyle(color = Color(0xFF555555), fontSize = 14.sp, lineHeight = 21.sp)
    // Routes a tap to the link whose annotation covers the tapped character.
    val clickSpan: (Int) -> Unit = remember(onPolicy, onAgreement, onSdk, text) { { offset: Int ->
        when {
            // With start equal to end, only annotations that cover that single offset are
            // returned. The tags are checked in order and the first match wins. A tap on untagged
            // text matches none of them and does nothing.
            text.getStringAnnotations("agreement", offset, offset).isNotEmpty() -> onAgreement()
            text.getStringAnnotations("policy", offset, offset).isNotEmpty() -> onPolicy()
            text.getStringAnnotations("sdk", offset, offset).isNotEmpty() -> onSdk()
        }
    } }
    // ClickableText passes the character offset of each tap to clickSpan.
    ClickableText(text = text, modifier = modifier, style = style, onClick = clickSpan)
}

/**
 * The accent colour is shared by the title, the agree button and the link spans.
 */
internal val PrivacyAccent = Color(0xFFFFBB24)
/**
 * The grey used for the refuse button's label.
 */
internal val PrivacyRefuse = Color(0xFF999999)
