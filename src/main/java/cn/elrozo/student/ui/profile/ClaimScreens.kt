/*
 * Renders the insurance-claim flow: a form screen that collects an ID number, real name and exam
 * date, plus two web screens that open HTML pages under a configured H5 base address. The form
 * keeps its field values locally and only hands them to ClaimViewModel after validation and a
 * confirmation dialog. The view model's state then drives the busy spinner, the field locking, the
 * error toasts and the success dialog. The web screens build their URLs inside runCatching and
 * pass the resulting Result, together with the base address, to RestrictedWebScreen.
 */
package cn.elrozo.student.ui.profile

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.elrozo.student.data.user.UserRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.web.RestrictedWebScreen

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Claim form screen; the steps are validate, then confirm, then model.submit, and state.completed
 * locks the inputs and the save button after a successful submission.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClaimScreen(
    repository: UserRepository,
    onBack: () -> Unit,
    onOpenAgreement: () -> Unit,
) {
    // The factory binds the view model to the given repository, and viewModel() returns the same
    // instance across recompositions for the same owner.
    val model: ClaimViewModel = viewModel(factory = ClaimViewModel.factory(repository))
    val state by model.state.collectAsState()
    // The field values are held with plain remember, so they live only as long as this composition
    // and are not saved to instance state.
    var idNumber by remember { mutableStateOf("") }
    var realName by remember { mutableStateOf("") }
    var examDate by remember { mutableStateOf("") }
    // Only written and read inside the save handler; it holds the first validation message, or an
    // empty string when all fields are filled.
    var errorMessage by remember { mutableStateOf("") }
    var showExamDialog by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Keyed on the error text, so a toast appears each time the message changes to a non-blank
    // value; the same message repeated with no change in between does not show a second toast.
    LaunchedEffect(state.error) {
        if (state.error.isNotBlank()) {
            Toast.makeText(context, state.error, Toast.LENGTH_SHORT).show()
        }
    }

    // The system back press is consumed in every case, but it only navigates away while no
    // submission is in progress.
    BackHandler {
        if (!state.isWorking) onBack()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        UniNavigationBar(onBack = onBack, title = "理赔申请")

        Column(
            modifier = Modifier
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(top = 10.dp)
                .fillMaxWidth(0.8f)
                .align(Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Input is cut to 18 characters, so pasting 20 characters keeps only the first 18.
            ClaimInputRow(
                label = "身份证号码",
                value = idNumber,
                onValueChange = { idNumber = it.take(18) },
                placeholder = "请输入身份证号码",
                enabled = !state.isWorking && !state.completed,
                options = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            )
            ClaimInputRow(
                label = "真实姓名",
                value = realName,
                onValueChange = { realName = it.take(30) },
                placeholder = "请输入真实姓名",
                enabled = !state.isWorking && !state.completed,
            )
            // Typing is ignored here; the value is set only from the date picker's confirm button.
            ClaimInputRow(
                label = "考试日期",
                value = examDate,
                onValueChange = {},
                placeholder = "请输入考试日期",
                enabled = !state.isWorking && !state.completed,
                onClick = { showDatePicker = true },
            )

            Box(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .align(Alignment.CenterHorizontally)
                    .width(125.dp)
                    .height(37.dp)
                    .background(Color(0xFF0074E8), RoundedCornerShape(4.dp))
                    .clickable(enabled = !state.isWorking && !state.completed) {
                        // The checks run in order and the first blank field wins: with both name
                        // and date empty, only the name message is shown.
                        errorMessage = when {
                            idNumber.isBlank() -> "请输入身份证号码"
                            realName.isBlank() -> "请输入真实姓名"
                            examDate.isBlank() -> "请选择考试日期"
                            else -> ""
                        }
                        // Passing validation only opens the confirmation dialog; the actual submit
                        // happens from that dialog's confirm button.
                        if (errorMessage.isBlank()) {
                            showExamDialog = true
                        } else {
                            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Replaces the label with a spinner for as long as the view model reports work in
                // progress.
                if (state.isWorking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(text = "保存", color = Color.White, fontSize = 18.sp)
                }
            }

            // Unlike the inputs, the agreement link stays usable after a completed claim and is
            // disabled only while work is in progress.
            Row(
                modifier = Modifier
                    .padding(top = 18.dp)
                    .fillMaxWidth()
                    .height(41.dp)
                    .background(Color(0xFFE5E5E5))
                    .clickable(enabled = !state.isWorking, onClick = onOpenAgreement)
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "理赔协议",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF0074E8),
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center,
                )
                Text(text = "›", color = Color(0xFF0074E8), fontSize = 28.sp)
            }
        }
    }

    // The confirm button closes the dialog before calling submit, so the spinner on the save
    // button becomes the only progress cue.
    if (showExamDialog) {
        AlertDialog(
            onDismissRequest = { if (!state.isWorking) showExamDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showExamDialog = false
                    model.submit(idNumber, realName, examDate)
                }) { Text("确定申请") }
            },
            dismissButton = {
                TextButton(onClick = { showExamDialog = false }) { Text("取消") }
            },
            title = { Text("提示") },
            text = { Text("包过承诺如需理赔，需要到考试为准，如下列情况之一免申请理赔。") },
        )
    }

    // Shown purely from view-model state; both the outside tap and the button defer to
    // acknowledgeSuccess, and the dialog stays up while state.showSuccess remains true.
    if (state.showSuccess) {
        AlertDialog(
            onDismissRequest = { model.acknowledgeSuccess() },
            confirmButton = {
                TextButton(onClick = { model.acknowledgeSuccess() }) { Text("完成") }
            },
            title = { Text("申请成功") },
            text = {
                Text(
                    "已经提交数据，如修改请联系企业客服。\n${state.message}",
                )
            },
        )
    }

    if (showDatePicker) {
        // Created inside the if block, so every time the picker opens it gets a fresh state with
        // no preselected date.
        val datePickerState = rememberDatePickerState()
        // The Material3 picker reports the selected day as UTC-midnight milliseconds, so
        // converting in UTC keeps the chosen calendar day and yields yyyy-MM-dd; if nothing is
        // selected, the previous date stays and the dialog just closes.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    datePickerState.selectedDateMillis?.let { millis ->
                        examDate = Instant.ofEpochMilli(millis)
                            .atZone(ZoneOffset.UTC)
                            .toLocalDate()
                            .format(DateTimeFormatter.ISO_LOCAL_DATE)
                    }
                    showDatePicker = false
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text("取消") }
            },
        ) {
            DatePicker(state = datePickerState)
        }
    }
}

/**
 * Form row with a fixed 86 dp label and a bordered field taking the remaining width. If onClick is
 * given, the row is filled by that handler rather than by the keyboard.
 */
@Composable
private fun ClaimInputRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    options: KeyboardOptions = KeyboardOptions.Default,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, modifier = Modifier.width(86.dp), color = Color(0xFF303133), fontSize = 16.sp)
        Box(
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .border(0.6.dp, Color(0xFFDCDCDC), RoundedCornerShape(4.dp))
                .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The Box stacks its children, so the placeholder is drawn under the empty text field;
            // a value of only spaces also counts as blank and shows it.
            if (value.isBlank()) {
                Text(text = placeholder, color = Color(0xFFAAAAAA), fontSize = 16.sp)
            }
            // A row with a click handler is filled in by the handler, not by typing.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled && onClick == null,
                singleLine = true,
                textStyle = TextStyle(color = Color(0xFF303133), fontSize = 16.sp),
                keyboardOptions = options,
            )
        }
    }
}

/**
 * Claim-center page; the web view is limited to the same H5 base address that the URL is built
 * from.
 */
@Composable
fun ClaimCenterWebScreen(
    h5BaseUrl: String,
    accessToken: String,
    driver: String,
    subject: String,
    onBack: () -> Unit,
) {
    // Recomputed only when one of the four inputs changes; every require or throw in the builder
    // becomes a failed Result whose message is the user-facing reason.
    val url = remember(h5BaseUrl, accessToken, driver, subject) {
        runCatching { buildClaimCenterUrl(h5BaseUrl, accessToken, driver, subject) }
    }
    RestrictedWebScreen(title = "不过赔付保障中心", result = url, allowedBaseUrl = h5BaseUrl, onBack = onBack)
}

internal fun buildClaimCenterUrl(h5BaseUrl: String, accessToken: String, driver: String, subject: String): String {
    val token = accessToken.trim()
    // The token is trimmed first, so a token made of spaces counts as missing and no URL is built.
    require(token.isNotEmpty()) { "请先登录后再查看理赔保障" }
    // toHttpUrlOrNull gives null for text that does not parse as an http or https URL; after that,
    // plain http is rejected as well.
    val base = h5BaseUrl.toHttpUrlOrNull() ?: throw IllegalArgumentException("H5 地址未配置")
    require(base.isHttps) { "理赔保障中心必须使用 HTTPS" }
    // Relative resolution depends on the trailing slash: a base path ending in /h5/ resolves to
    // /h5/claim.html, while /h5 without the slash resolves to /claim.html.
    val claimUrl = base.resolve("claim.html") ?: throw IllegalArgumentException("理赔保障中心地址无效")
    // The value is trimmed and lowercased before the check, so " B " becomes "b"; anything outside
    // a, b, c and e, including an empty string, falls back to "c".
    val objectiveDriver = driver.trim().lowercase().takeIf { it in setOf("a", "b", "c", "e") } ?: "c"
    // Only "k4" (in any case, with spaces trimmed) is passed through; every other subject is sent
    // as "k1".
    val objectiveSubject = if (subject.trim().lowercase() == "k4") "k4" else "k1"
    // addQueryParameter percent-encodes each value, so a token containing characters such as & or
    // = cannot split into extra parameters.
    return claimUrl.newBuilder()
        .addQueryParameter("access-token", token)
        .addQueryParameter("driver", objectiveDriver)
        .addQueryParameter("subject", objectiveSubject)
        .build()
        .toString()
}

@Composable
fun ClaimAgreementScreen(h5BaseUrl: String, onBack: () -> Unit) {
    // Same pattern as the claim center, keyed only on the base address.
    val url = remember(h5BaseUrl) { runCatching { buildClaimAgreementUrl(h5BaseUrl) } }
    RestrictedWebScreen(title = "理赔协议", result = url, allowedBaseUrl = h5BaseUrl, onBack = onBack)
}

/**
 * Uses the same parse and HTTPS checks as the claim-center URL but adds no token or query
 * parameters, and resolves lipei.html against the base path with the same trailing-slash rule.
 */
internal fun buildClaimAgreementUrl(h5BaseUrl: String): String =
    (h5BaseUrl.toHttpUrlOrNull() ?: throw IllegalArgumentException("H5 地址未配置"))
        .also { require(it.isHttps) { "理赔协议必须使用 HTTPS" } }
        .resolve("lipei.html")
        ?.toString()
        ?: throw IllegalArgumentException("理赔协议地址无效")
