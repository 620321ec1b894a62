/*
 * Shows the intro page for a mock theory exam: a profile card with the exam rules for the given
 * practice key, two buttons that start the exam with or without voice, and a list of past scores.
 * ExamIntroScreen gets an ExamIntroViewModel for the driver and subject, asks it to load when the
 * screen first appears, and draws loading, error, empty or list content from its state. A start
 * button only records the chosen mode. The confirmation dialog then passes that mode to onStart.
 * The user JSON is parsed into an ExamProfile, and private helpers turn subject and driver codes,
 * durations and epoch times into display text.
 */
package cn.elrozo.student.ui.answer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.R
import cn.elrozo.student.data.theory.ExamScoreItem
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.TheoryRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.theme.PageBackground
import cn.elrozo.student.ui.theme.TextSecondary
import coil.compose.AsyncImage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun ExamIntroScreen(
    repository: TheoryRepository,
    practiceKey: PracticeKey,
    isLoggedIn: Boolean,
    userJson: String?,
    onBack: () -> Unit,
    onStart: (Boolean) -> Unit
) {
    // The key joins driver and subject, so each combination gets its own view model in the store.
    // A later call with the same key returns the existing instance, and the factory is used only
    // to create a new one.
    val model = viewModel<ExamIntroViewModel>(
        key = "exam-intro-${practiceKey.driver}-${practiceKey.subject}",
        factory = ExamIntroViewModel.factory(repository, practiceKey)
    )
    val state by model.state.collectAsState()
    // The JSON is parsed again only when userJson changes. A null result makes the card show the
    // default avatar and name.
    val profile = remember(userJson) { parseExamProfile(userJson) }
    // Exam mode (with voice or not) awaiting confirmation; null hides the dialog.
    var pendingVoice by remember { mutableStateOf<Boolean?>(null) }
    BackHandler(onBack = onBack)
    // Runs once when the screen enters composition and starts the score load. The error state's
    // retry button calls the same method to reload.
    LaunchedEffect(Unit) { model.retry() }
    Column(
        Modifier.fillMaxSize().background(PageBackground).navigationBarsPadding()
    ) {
        UniNavigationBar(onBack, "模拟考试")
        Spacer(Modifier.height(10.dp))
        ExamInformationCard(practiceKey, profile)
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 22.dp)) {
            // The primary, filled button chooses the mode with voice and tips. It sets
            // pendingVoice to true, which opens the confirmation dialog below.
            ExamStartButton(buildAnnotatedString {
                append("模拟考试 ")
                withStyle(SpanStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal)) { append("（有语音有技巧）") }
            }, true) { pendingVoice = true }
            Spacer(Modifier.height(14.dp))
            ExamStartButton(buildAnnotatedString {
                append("考场全真模拟考试 ")
                withStyle(SpanStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal)) { append("（无语音无技巧）") }
            }, false) { pendingVoice = false }
        }
        // weight(1f) gives the score panel all the height left under the card and the buttons, so
        // the list scrolls inside that space.
        Column(Modifier.fillMaxWidth().weight(1f).background(Color.White)) {
            Text("成绩列表", Modifier.height(45.dp).padding(start = 8.dp, top = 13.dp), fontSize = 16.sp)
            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE1E1E1))
            // The branch order sets priority: loading hides any error, and an error hides the
            // empty state. The list is shown only when none of these apply.
            when {
                state.isLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                state.error != null -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.height(28.dp)); Text(state.error ?: "", color = TextSecondary)
                    TextButton(onClick = model::retry) { Text("重试") }
                }
                state.scores.isEmpty() -> ExamEmptyState()
                else -> LazyColumn(Modifier.fillMaxSize()) { items(state.scores) { ExamScoreRow(it) } }
            }
        }
    }
    // The dialog is visible while a mode is pending. Confirming clears the pending mode first and
    // then calls onStart with it. Cancelling or dismissing only clears it.
    pendingVoice?.let { voice ->
        AlertDialog(onDismissRequest = { pendingVoice = null },
            confirmButton = { TextButton({ pendingVoice = null; onStart(voice) }) { Text("确定") } },
            dismissButton = { TextButton({ pendingVoice = null }) { Text("取消") } },
            text = { Text("正确率达到90分算及格，\n做错的题要进错题本哦！\n是否开始考试？", Modifier.fillMaxWidth(), textAlign = TextAlign.Center) })
    }
    // This message dialog is driven by view model state and is separate from pendingVoice, so both
    // dialogs can be up at once.
    state.message?.let { msg -> AlertDialog(onDismissRequest = model::clearMessage, confirmButton = { TextButton(onClick = model::clearMessage) { Text("知道了") } }, text = { Text(msg) }) }
}

@Composable
private fun ExamInformationCard(key: PracticeKey, profile: ExamProfile?) {
    // Padding is applied before the background, which leaves a 10dp outer margin. The second
    // padding adds 16dp inside the white area. The height is fixed at 333dp.
    Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp).height(333.dp).background(Color.White).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The same default avatar is used while loading, on error and when the image data is null,
        // which covers a missing profile.
        AsyncImage(profile?.avatar, "头像", Modifier.size(73.dp).clip(RoundedCornerShape(50)), placeholder = painterResource(R.drawable.profile_default_avatar), error = painterResource(R.drawable.profile_default_avatar), fallback = painterResource(R.drawable.profile_default_avatar), contentScale = ContentScale.Crop)
        Text(profile?.nickname ?: "百分驾考", Modifier.height(28.dp).padding(top = 4.dp), fontSize = 16.sp)
        Spacer(Modifier.height(7.dp))
        // Every subject code except "k1" is labelled as subject four.
        ExamRuleLine("考试科目", AnnotatedString(if (key.subject == "k1") "科目一" else "科目四"))
        ExamRuleLine("车型", AnnotatedString(driverName(key.driver)))
        ExamRuleLine("考试时间", buildAnnotatedString { withStyle(SpanStyle(color = ExamRed)) { append("45") }; append("分钟") })
        ExamRuleLine("题型", questionRuleText(key))
        ExamRuleLine("分值", buildAnnotatedString {
            append("总分"); withStyle(SpanStyle(color = ExamRed)) { append("100") }
            // The points per question come from the practice key, while the total of 100 and the
            // pass mark of 90 are fixed text.
            append("分、每题"); withStyle(SpanStyle(color = ExamRed)) { append(key.pointsPerQuestion.toString()) }
            append("分、及格分数为"); withStyle(SpanStyle(color = ExamRed)) { append("90") }; append("分")
        })
    }
}

@Composable
private fun ExamRuleLine(label: String, value: AnnotatedString) {
    Row(Modifier.fillMaxWidth().height(38.dp), verticalAlignment= Alignment.CenterVertically) {
        // The fixed 61dp label width keeps the colons and values lined up across all rule rows.
        Text(label, Modifier.width(61.dp), Color(0xFF797979), fontSize = 14.sp)
        Text("：", fontSize= 14.sp)
        Text(value, fontSize = 14.sp, maxLines = 1)
    }
}

@Composable
private fun ExamStartButton(label: AnnotatedString, primary: Boolean, onClick: () -> Unit) {
    // The shape is clipped before the background is drawn so the fill has rounded corners. then()
    // adds the outlined border only to the secondary button.
    Box(Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(22.dp)).background(if (primary) ExamPrimary else Color.White)
        .then(if (primary) Modifier else Modifier.border(1.dp, ExamPrimary, RoundedCornerShape(22.dp)))
        .clickable(onClick = onClick), Alignment.Center) {
        Text(label, color= if (primary) Color.White else ExamPrimary, fontSize= 16.sp, fontWeight= FontWeight.SemiBold)
    }
}

@Composable
private fun ExamEmptyState() {
    Column(Modifier.fillMaxSize().padding(top = 16.dp), horizontalAlignment= Alignment.CenterHorizontally) {
        // Draws a page outline with a folded top-right corner and two text lines, plus a circle
        // with a bar over the lower-right corner. Every coordinate is a fraction of the canvas
        // size, so the icon scales with the 72dp box.
        Canvas(Modifier.size(72.dp)) {
            val c = Color(0xFFC9CDD5)
            val stroke = Stroke(4.dp.toPx(), cap = StrokeCap.Round)
            val paper = Path().apply {
                moveTo(size.width * 0.24f, size.height * 0.06f); lineTo(size.width * 0.63f, size.height * 0.06f)
                lineTo(size.width * 0.84f, size.height * 0.27f); lineTo(size.width * 0.84f, size.height * 0.77f)
                lineTo(size.width * 0.24f, size.height * 0.77f); close()
            }
            drawPath(paper, c, style = stroke)
            drawLine(c, Offset(size.width * 0.63f, size.height * 0.07f), Offset(size.width * 0.63f, size.height * 0.28f), stroke.width, StrokeCap.Round)
            drawLine(c, Offset(size.width * 0.63f, size.height * 0.28f), Offset(size.width * 0.84f, size.height * 0.28f), stroke.width, StrokeCap.Round)
            drawLine(c, Offset(size.width * 0.36f, size.height * 0.40f), Offset(size.width * 0.68f, size.height * 0.40f), stroke.width, StrokeCap.Round)
            drawLine(c, Offset(size.width * 0.36f, size.height * 0.55f), Offset(size.width * 0.60f, size.height * 0.55f), stroke.width, StrokeCap.Round)
            // The white fill is drawn before the circle's stroke so it hides the page edges under
            // the circle.
            drawCircle(Color.White, size.width * 0.20f, Offset(size.width * 0.78f, size.height * 0.76f))
            drawCircle(c, size.width * 0.20f, Offset(size.width * 0.78f, size.height * 0.76f), style = stroke)
            drawLine(c, Offset(size.width * 0.70f, size.height * 0.76f), Offset(size.width * 0.86f, size.height * 0.76f), stroke.width, StrokeCap.Round)
        }
        Spacer(Modifier.height(14.dp)); Text("暂无考试记录，快去挑战一次吧", color = Color(0xFF94A3B8), fontSize = 14.sp)
    }
}

@Composable
internal fun ExamScoreRow(item: ExamScoreItem) {
    // The pattern shows only month and day, so scores from different years look the same.
    val date = DateTimeFormatter.ofPattern("MM月dd日")
    Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 0.dp, vertical = 8.dp), verticalAlignment= Alignment.CenterVertically) {
        // The colour uses the same 90-point pass mark as the rules card: 90 or more is green,
        // anything lower is red.
        Text("${item.score}分", Modifier.weight(1f), if (item.score >= 90) Color(0xFF13BD6B) else Color(0xFFFF5151), 12.sp, textAlign = TextAlign.Center)
        Text(if (item.subject == "k1") "科目一" else "科目四", Modifier.weight(1f), fontSize = 12.sp, textAlign= TextAlign.Center)
        Text(driverName(item.driver), Modifier.weight(1f), fontSize = 12.sp, textAlign = TextAlign.Center)
        Text(asDuration(item.elapsedSeconds), Modifier.weight(1f), fontSize = 12.sp, textAlign = TextAlign.Center)
        // Epoch seconds are converted in the device's default time zone, so the day shown can
        // change with the device's zone.
        Text(Instant.ofEpochSecond(item.createdAtEpochSeconds).atZone(ZoneId.systemDefault()).format(date), Modifier.weight(1f), fontSize = 12.sp, textAlign = TextAlign.Center)
    }
    HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE1E1E1))
}

private fun AnnotatedString.Builder.appendRed(value: String) {
    // The pushStyle and pop calls wrap only the appended value, so text added afterwards keeps the
    // outer style.
    pushStyle(SpanStyle(color = ExamRed)); append(value); pop()
}

private fun questionRuleText(key: PracticeKey): AnnotatedString = buildAnnotatedString {
    // Question counts by branch: "k1" with driver "e" gives 20 true/false and 30 single-choice
    // questions, other "k1" gives 40 and 60, and every other subject gives 20, 20 and 10
    // multiple-choice.
    if (key.subject == "k1" && key.driver == "e") { append("判断题"); appendRed("20"); append("题、单选题"); appendRed("30"); append("题") }
    else if (key.subject == "k1") { append("判断题"); appendRed("40"); append("题、单选题"); appendRed("60"); append("题") }
    else { append("判断题"); appendRed("20"); append("题、单选题"); appendRed("20"); append("题、多选题"); appendRed("10"); append("题") }
}

/**
 * Any code other than "a", "b" or "e" maps to the small-car label.
 */
private fun driverName(value: String) = when (value) { "a" -> "客车"; "b" -> "货车"; "e" -> "摩托车"; else -> "小车" }
/**
 * Minutes are not capped at 59. For example, 125 gives "02分05秒" and 3700 gives "61分40秒".
 */
private fun asDuration(seconds: Long) = "%02d分%02d秒".format(seconds / 60, seconds % 60)

/**
 * Input that does not parse to a JSON object makes the parser or asJsonObject throw, and
 * runCatching turns that into a null profile.
 */
private fun parseExamProfile(userJson: String?): ExamProfile? = runCatching {
    val json = JsonParser.parseString(userJson.orEmpty()).asJsonObject
    // A blank or missing nickname falls back to the default name. The avatar URL is taken from
    // head_portrait as it is.
    ExamProfile(json.stringOrEmpty("nickname").ifBlank { "百分驾考" }, json.stringOrEmpty("head_portrait"))
}.getOrNull()
/**
 * A missing key or a JSON null gives an empty string. A non-primitive value makes asString throw,
 * and the caller's runCatching catches that.
 */
private fun JsonObject.stringOrEmpty(name: String): String = get(name)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
/**
 * Used for the primary button's fill and for the secondary button's border and text.
 */
private val ExamPrimary = Color(0xFF3C9CFF)
private val ExamRed = Color(0xFFFF1111)
