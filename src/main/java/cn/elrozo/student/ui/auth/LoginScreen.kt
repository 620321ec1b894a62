/*
 * Builds the login screen in Compose. LoginScreen keeps the typed inputs and the agreement flag as
 * saveable local state. It reads code sending and login progress from LoginViewModel's state flow
 * and passes button presses to the model. Two login modes share one layout and are swapped from
 * the navigation bar action. Each mode keeps its own inputs, so switching does not clear them.
 * When the model reports a completed login, an effect consumes that result and tells the caller
 * whether a study profile is still needed.
 */
package cn.elrozo.student.ui.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.R
import cn.elrozo.student.data.auth.AuthRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.theme.brandBlue
import cn.elrozo.student.ui.theme.brandOrange

/**
 * Needs the experimental layout opt-in because the agreement line uses FlowRow. The caller
 * supplies the repository the view model is built from and the navigation callbacks. onLoggedIn
 * receives the model's needsStudyProfile flag.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LoginScreen(
    repository: AuthRepository,
    onBack: () -> Unit,
    onPolicy: () -> Unit,
    onAgreement: () -> Unit,
    onLoggedIn: (Boolean) -> Unit,
) {
    // viewModel() returns the instance scoped to the current owner, so the factory is used only
    // when none exists yet. Passing a different repository later does not replace an existing
    // model.
    val model: LoginViewModel = viewModel(factory = LoginViewModel.factory(repository))
    val state by model.state.collectAsState()
    // Each input uses rememberSaveable, so it survives configuration changes and saved-state
    // restoration. Phone and code are kept apart from account and password, so switching mode back
    // shows what was typed before.
    var mode by rememberSaveable { mutableStateOf(LoginMode.Phone) }
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var account by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }

    // Keyed on loginCompleted, the effect reruns only when that flag changes, and the false case
    // does nothing. needsStudyProfile is read before consumeLoginResult, so the caller gets the
    // value tied to this login whatever consuming does to the state.
    LaunchedEffect(state.loginCompleted) {
        if (state.loginCompleted) {
            val needsProfile = state.needsStudyProfile
            model.consumeLoginResult()
            onLoggedIn(needsProfile)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title names the current mode and the action text names the other one. Tapping the
        // action toggles between the two.
        val switchLabel = if (mode == LoginMode.Phone) "手机号登录" else "密码登录"
        val oppositeLabel = if (mode == LoginMode.Phone) "密码登录" else "手机号登录"
        UniNavigationBar(
            title = switchLabel,
            onBack = onBack,
            onActionClick = {
                mode = if (mode == LoginMode.Phone) LoginMode.Password else LoginMode.Phone
            },
            actionText = oppositeLabel,
        )

        // weight(1f) gives the form the height left under the navigation bar. verticalScroll keeps
        // the button reachable when the keyboard or a small screen leaves too little room.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 34.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(36.dp))
            Image(
                painter = painterResource(R.drawable.app_logo),
                contentDescription = "百分驾考",
                modifier = Modifier.size(75.dp),
            )
            Spacer(Modifier.height(25.dp))

            if (mode == LoginMode.Phone) {
                // The length test runs on the raw input before non-digits are removed.
                // "123-456789" (10 characters) is stored as "123456789", but any input longer than
                // 11 characters is ignored and the previous number stays.
                LoginField(
                    value = phone,
                    onValueChange = { value ->
                        if (value.length <= 11) phone = value.filter { it.isDigit() }
                    },
                    placeholder = "请输入手机号码",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    icon = LoginFieldIcon.Account,
                )
                Spacer(Modifier.height(17.dp))
                // Digits only, capped at 16, so typing "12a34" stores "1234". The action text
                // gives the sending state priority over the countdown. The action is clickable
                // only when neither is active, and it sends the phone value as currently held,
                // leaving any checking to sendCode.
                LoginField(
                    value = code,
                    onValueChange = { value -> code = value.filter { it.isDigit() }.take(16) },
                    placeholder = "请输入验证码",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    icon = LoginFieldIcon.Lock,
                    actionText = if (state.isSendingCode) {
                        "发送中"
                    } else if (state.codeCountdown > 0) {
                        "${state.codeCountdown}s"
                    } else {
                        "获取验证码"
                    },
                    actionEnabled = !state.isSendingCode && state.codeCountdown == 0,
                    onAction = { model.sendCode(phone) },
                )
            } else {
                // Free text capped at 64 characters, like the password below. No action is passed,
                // so these fields show no trailing button.
                LoginField(
                    value = account,
                    onValueChange = { value -> account = value.take(64) },
                    placeholder = "请输入账号",
                    keyboardOptions = KeyboardOptions.Default,
                    icon = LoginFieldIcon.Account,
                )
                Spacer(Modifier.height(17.dp))
                // isPassword only masks what is displayed; the stored password value is the plain
                // text.
                LoginField(
                    value = password,
                    onValueChange = { value -> password = value.take(64) },
                    placeholder = "请输入密码",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    icon = LoginFieldIcon.Lock,
                    isPassword = true,
                )
            }

            Spacer(Modifier.height(20.dp))
            // FlowRow lets the agreement sentence wrap onto more lines on narrow widths instead of
            // clipping.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                // Both the box and the leading sentence toggle agreed. The two bracketed titles
                // instead open the agreement and policy screens and leave agreed unchanged.
                TermsCheckbox(selected = agreed, onToggle = { agreed = !agreed })
                Spacer(Modifier.size(6.dp))
                Text(
                    text = "我已阅读并同意",
                    modifier = Modifier.align(Alignment.CenterVertically).clickable { agreed = !agreed },
                    color = Color(0xFF666666),
                    fontSize = 13.sp,
                )
                Text(
                    text = "《用户服务协议》",
                    modifier = Modifier.align(Alignment.CenterVertically).clickable(onClick = onAgreement),
                    color = brandBlue,
                    fontSize = 13.sp,
                )
                Text(text = "和", modifier = Modifier.align(Alignment.CenterVertically), color = Color(0xFF666666), fontSize = 13.sp)
                Text(
                    text = "《隐私政策》",
                    modifier = Modifier.align(Alignment.CenterVertically).clickable(onClick = onPolicy),
                    color = brandBlue,
                    fontSize = 13.sp,
                )
            }

            Spacer(Modifier.height(22.dp))
            // The message comes only from the model and shares one slot for success and errors. It
            // shows green while loginCompleted is true and red otherwise.
            state.message?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = Color(if (state.loginCompleted) 0xFF138A36 else 0xFFD32F2F),
                    fontSize = 14.sp,
                )
            }
            // The agreed flag goes to the model with the credentials, so the model, not this
            // button, decides what happens when the terms are not accepted.
            Button(
                onClick = {
                    if (mode == LoginMode.Phone) {
                        model.loginWithPhone(phone, code, agreed)
                    } else {
                        model.loginWithPassword(account, password, agreed)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !state.isLoggingIn,
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = brandOrange,
                ),
            ) {
                // While a login is in flight the button is disabled and shows a spinner, which
                // blocks a second submission until isLoggingIn clears.
                if (state.isLoggingIn) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("登 录", fontSize = 17.sp)
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Draws one pill-shaped input row: a drawn 20dp icon, a thin divider, the text field filling the
 * remaining width, and an optional trailing action. The action appears only when both actionText
 * and onAction are given. Input rules live in the caller's onValueChange; this function only
 * renders value.
 */
@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardOptions: KeyboardOptions,
    icon: LoginFieldIcon,
    isPassword: Boolean = false,
    actionText: String? = null,
    actionEnabled: Boolean = true,
    onAction: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .border(1.dp, Color(0xFFD0D0D0), RoundedCornerShape(25.dp))
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon coordinates are fractions of the canvas size. On the 20dp canvas the account head
        // is a circle of radius 3.2dp centred at (10dp, 6.4dp).
        Canvas(modifier = Modifier.size(20.dp)) {
            val stroke = Stroke(width = 1.8.dp.toPx())
            val iconColor = Color(0xFF606266)
            if (icon == LoginFieldIcon.Account) {
                drawCircle(
                    color = iconColor,
                    radius = size.minDimension * 0.16f,
                    center = Offset(size.width / 2f, size.height * 0.32f),
                    style = stroke,
                )
                // Angles run clockwise from the 3 o'clock direction, so starting at 200° and
                // sweeping 140° to 340° draws an upward curve for the shoulders. On 20dp its
                // bounding box starts at (4.4dp, 9dp) and measures 11.2dp by 9.6dp.
                drawArc(
                    color = iconColor,
                    startAngle = 200f,
                    sweepAngle = 140f,
                    useCenter = false,
                    topLeft = Offset(size.width * 0.22f, size.height * 0.45f),
                    size = Size(size.width * 0.56f, size.height * 0.48f),
                    style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round),
                )
            } else {
                // Lock body: on 20dp it spans 4.8dp to 15.2dp across and 8.6dp to 17dp down.
                drawRoundRect(
                    color = iconColor,
                    topLeft = Offset(size.width * 0.24f, size.height * 0.43f),
                    size = Size(size.width * 0.52f, size.height * 0.42f),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                    style = stroke,
                )
                // Starting at 180° and sweeping 180° draws the upper half of the oval, which forms
                // the shackle above the body.
                drawArc(
                    color = iconColor,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(size.width * 0.33f, size.height * 0.16f),
                    size = Size(size.width * 0.34f, size.height * 0.45f),
                    style = stroke,
                )
            }
        }
        // 10dp of padding on each side of a 1dp grey bar separates the icon from the text.
        Box(
            modifier = Modifier
                .padding(horizontal = 10.dp)
                .size(width = 1.dp, height = 18.dp)
                .background(Color(0xFFD0D0D0)),
        )
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = Color(0xFF333333), fontSize = 14.sp),
            keyboardOptions = keyboardOptions,
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(brandOrange),
            decorationBox = { inner ->
                Box {
                    // decorationBox stacks the placeholder beneath the inner text field, and the
                    // placeholder disappears as soon as value is non-empty. inner() must still be
                    // called, or the field draws no text or cursor.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = Color(0xFF999999),
                            fontSize = 14.sp,
                        )
                    }
                    inner()
                }
            },
        )
        // A short divider comes before the action text. The text colour stays the same when the
        // action is disabled; actionEnabled only blocks clicks.
        if (actionText != null && onAction != null) {
            Box(
                modifier = Modifier
                    .padding(end = 10.dp)
                    .size(width = 1.dp, height = 13.dp)
                    .background(Color(0xFFD0D0D0)),
            )
            Text(
                text = actionText,
                modifier = Modifier.clickable(enabled = actionEnabled, onClick = onAction),
                color = Color(0xFF999999),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * The outer 30dp box is the touch target, and the 18dp bordered square inside is what the user
 * sees. Its border is orange when selected and grey otherwise.
 */
@Composable
private fun TermsCheckbox(
    selected: Boolean,
    onToggle: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(30.dp)
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .border(1.5.dp, if (selected) brandOrange else Color(0xFFC8C8C8), RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The check glyph is drawn only when selected; otherwise the square stays empty.
            if (selected) Text("✓", color = brandOrange, fontSize = 13.sp)
        }
    }
}
