/*
 * Builds a settings screen and a personalization toggle screen in Compose. UserSettingsScreen gets
 * a UserSettingsViewModel from the given AuthRepository and watches its state. Plain rows only
 * call navigation callbacks from the caller. Logout and account deletion each pass through a
 * confirmation dialog that then calls the view model. When the state reports sessionCleared, the
 * screen shows the state message as a toast and passes control back through onSessionCleared.
 * PersonalizationScreen holds no state of its own, and SettingsSection and SettingsRow give both
 * screens the same grouped-list look.
 */
package cn.elrozo.student.ui.profile

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.auth.AuthRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.theme.pageBackground
import cn.elrozo.student.ui.theme.textSecondary

@Composable
fun UserSettingsScreen(
    repository: AuthRepository,
    showAccountSecurity: Boolean,
    onBack: () -> Unit,
    onPersonalization: () -> Unit,
    onPolicy: () -> Unit,
    onAgreement: () -> Unit,
    onSdkDisclosure: () -> Unit,
    onAbout: () -> Unit,
    onSessionCleared: () -> Unit,
) {
    // viewModel() returns the instance already scoped to the current owner, so the factory and
    // this repository are used only on first creation. Later recompositions reuse that view model
    // even if a different repository is passed.
    val viewModel = viewModel<UserSettingsViewModel>(factory = UserSettingsViewModel.factory(repository))
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Dialog visibility lives in remember rather than in the view model, so it resets to closed
    // whenever this composition is recreated.
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showLogOffDialog by remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)

    // Keyed on the boolean, so the toast and callback run once each time sessionCleared turns
    // true, not on every state emission. The initial run with false does nothing.
    LaunchedEffect(state.sessionCleared) {
        if (state.sessionCleared) {
            // The toast text is whatever message the state holds when the flag flips.
            Toast.makeText(context, state.message, Toast.LENGTH_SHORT).show()
            onSessionCleared()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBackground).navigationBarsPadding()) {
        UniNavigationBar(onBack = onBack, title = "系统设置")

        // weight(1f) lets the list take all height left below the navigation bar.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().background(pageBackground)) {
            // Every section is emitted inside one item, so the list treats the whole page as a
            // single unit.
            item {
                SettingsSection(title = "通用设置") {
                    SettingsRow(title = "个性化设置", onClick = onPersonalization)
                }
                SettingsSection(title = "隐私与关于") {
                    SettingsRow(title = "隐私政策", onClick = onPolicy)
                    SettingsRow(title = "用户服务协议", onClick = onAgreement)
                    SettingsRow(title = "第三方SDK收集使用信息说明", onClick = onSdkDisclosure)
                    SettingsRow(title = "关于我们", onClick = onAbout)
                }
                // showAccountSecurity gates both the deletion row and the logout button. When it
                // is false, neither action can be reached from this screen.
                if (showAccountSecurity) {
                    SettingsSection(title = "账号安全") {
                        SettingsRow(
                            title = "注销账号",
                            color = Color(0xFFE45656),
                            onClick = { showLogOffDialog = true },
                        )
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .height(50.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .clickable(enabled = !state.isWorking) { showLogoutDialog = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("退出登录", color = Color(0xFFE45656), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                }
                // Example: isWorking true with a blank message gives a spinner plus the
                // placeholder text. isWorking false with a non-blank message and isError true
                // gives only the message in the error color.
                if (state.isWorking || state.message.isNotBlank()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (state.isWorking) CircularProgressIndicator(modifier = Modifier.padding(end = 12.dp))
                        Text(if (state.message.isBlank()) "正在处理" else state.message, color = if (state.isError) Color(0xFFD93025) else textSecondary, fontSize = 14.sp)
                    }
                }
            }
        }
    }

    // The dialogs sit outside the Column, so they overlay the page. Outside taps and back are
    // ignored while isWorking, which keeps the dialog up during a request.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { if (!state.isWorking) showLogoutDialog = false },
            title = { Text("确定要退出登录吗？") },
            text = { Text("退出后需要重新登录才能使用账号相关功能。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLogoutDialog = false
                        viewModel.logout()
                    },
                    enabled = !state.isWorking,
                ) { Text("退出登录", color = Color(0xFFE45656)) }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }, enabled = !state.isWorking) { Text("取消") }
            },
        )
    }

    // Same pattern as the logout dialog, but with filled buttons and logOff as the confirmed
    // action.
    if (showLogOffDialog) {
        AlertDialog(
            onDismissRequest = { if (!state.isWorking) showLogOffDialog = false },
            title = { Text("确定要注销当前账号吗？") },
            text = { Text("注销后账号数据将被清除且无法恢复。") },
            confirmButton = {
                Button(
                    onClick = {
                        showLogOffDialog = false
                        viewModel.logOff()
                    },
                    enabled = !state.isWorking,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE45656)),
                ) { Text("确定注销") }
            },
            dismissButton = {
                Button(
                    onClick = { showLogOffDialog = false },
                    enabled = !state.isWorking,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF27C27E)),
                ) { Text("点错了") }
            },
        )
    }
}

/**
 * Holds no state: the switch shows recommendEnabled and only reports taps through onEnabledChange.
 * The caller must store the new value and recompose, or the switch will not move.
 */
@Composable
fun PersonalizationScreen(
    recommendEnabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().background(pageBackground).navigationBarsPadding()) {
        UniNavigationBar(onBack = onBack, title = "个性化设置")
        // weight(1f) fills the space under the bar, so the white row and the note stay at the top
        // of a full-height background.
        Column(modifier = Modifier.weight(1f).fillMaxWidth().background(pageBackground)) {
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth().height(58.dp).background(Color.White).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PersonalizationHomeIcon()
                Spacer(modifier = Modifier.size(12.dp))
                Text("个性化推荐开启与关闭", modifier = Modifier.weight(1f), fontSize = 16.sp)
                Switch(
                    checked = recommendEnabled,
                    onCheckedChange = onEnabledChange,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Color(0xFF2979FF),
                    ),
                )
            }
            Text(
                "关闭后将不会基于您的学习偏好进行个性化内容推荐，不影响正常刷题与课程使用。",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                color = textSecondary,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * All coordinates are fractions of the canvas size, so the drawing scales with the 22dp box. For
 * example, at 22dp the roof apex lands at about 11dp across and 6.8dp down.
 */
@Composable
private fun PersonalizationHomeIcon() {
    Canvas(modifier = Modifier.size(22.dp)) {
        val color = Color(0xFFFFA629)
        // drawCircle with no radius uses half the smaller side, centred, so the 1dp ring meets the
        // canvas bounds.
        drawCircle(color = color, style = Stroke(width = 1.dp.toPx()))
        val path = Path().apply {
            // Traces a house outline: base corners at 0.30 and 0.70 of the width, floor at 0.68 of
            // the height, apex at 0.31. A door notch from 0.43 to 0.57 rises to 0.54, and the
            // shape is then filled.
            moveTo(size.width * 0.30f, size.height * 0.48f)
            lineTo(size.width * 0.50f, size.height * 0.31f)
            lineTo(size.width * 0.70f, size.height * 0.48f)
            lineTo(size.width * 0.70f, size.height * 0.68f)
            lineTo(size.width * 0.57f, size.height * 0.68f)
            lineTo(size.width * 0.57f, size.height * 0.54f)
            lineTo(size.width * 0.43f, size.height * 0.54f)
            lineTo(size.width * 0.43f, size.height * 0.68f)
            lineTo(size.width * 0.30f, size.height * 0.68f)
            close()
        }
        drawPath(path, color = color)
    }
}

/**
 * Emits a header and a white block as two siblings with no wrapper, so their arrangement is left
 * to the parent layout.
 */
@Composable
private fun SettingsSection(
    title: String,
    color: Color = Color(0xFF64748B),
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The header becomes clickable only when onClick is given. Otherwise an empty Modifier is used
    // and the header is plain text.
    val sectionModifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Text(
        title,
        modifier = Modifier.fillMaxWidth().then(sectionModifier).padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        color = color,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
        content()
    }
}

/**
 * clickable comes before padding, so the full 54dp-high row, edges included, takes taps and shows
 * the ripple.
 */
@Composable
private fun SettingsRow(
    title: String,
    onClick: () -> Unit,
    color: Color = Color(0xFF1F2329),
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, modifier = Modifier.weight(1f), color = color, fontSize = 16.sp)
            // weight(1f) on the title pushes this chevron to the end of the row.
            Text("›", color = textSecondary, fontSize = 22.sp)
        }
        // Every row, including the last in a section, draws its own divider inset 16dp on both
        // sides.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0xFFF2F3F5))
    }
}
