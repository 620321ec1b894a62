/*
 * Shows one theory practice session in Compose and holds the pieces it is built from.
 * AnswerPracticeViewModel owns the session: its state picks what the screen shows (spinner, error,
 * question), and swipes, option taps, footer buttons and the answer card all call back into it. A
 * PurchaseGateViewModel exists only when a purchase repository is passed; its state decides
 * whether the VIP strip appears. QuestionContent, AnswerFooter and AnswerCardOverlay take plain
 * values and callbacks, so they hold no session state of their own. The file also has a
 * text-to-speech helper that keeps a pending text until the engine is ready, and a function that
 * turns a question into speakable text.
 */
package cn.elrozo.student.ui.answer

import android.speech.tts.TextToSpeech
import android.text.Html
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.purchase.PurchaseRepository
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.PracticeMode
import cn.elrozo.student.data.theory.QuestionOption
import cn.elrozo.student.data.theory.QuestionType
import cn.elrozo.student.data.theory.TheoryQuestion
import cn.elrozo.student.data.theory.TheoryRepository
import cn.elrozo.student.ui.theme.brandBlue
import cn.elrozo.student.ui.theme.textSecondary
import coil.compose.AsyncImage
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * Green for right and red for wrong, used alike by the option marks, the result line, the
 * explanation's answer line and the answer card numbers, so the colours agree everywhere.
 */
private val AnswerRight = Color(0xFF0FA877)
private val AnswerWrong = Color(0xFFE64A4A)

/**
 * One practice session for the key: sequential, wrong-question, favourite or category practice.
 * The purchase repository, login flag and the two payment callbacks come only with the sequential
 * practice route; without a repository the VIP strip and the skills link stay hidden.
 */
@Composable
fun AnswerPracticeScreen(
    repository: TheoryRepository,
    key: PracticeKey,
    onBack: () -> Unit,
    purchaseRepository: PurchaseRepository? = null,
    isLoggedIn: Boolean = false,
    onOpenPayment: () -> Unit = {},
    onOpenVip: () -> Unit = {},
) {
    // The key holds every part of the practice key, so each practice keeps its own view model and
    // progress.
    val viewModel: AnswerPracticeViewModel = viewModel(
        key = "answer-${key.driver}-${key.subject}-${key.localPracticeType}-${key.categoryId}",
        factory = AnswerPracticeViewModel.factory(repository, key),
    )
    // Every read of state below is tracked, so any change in the view model's state recomposes the
    // screen.
    val state by viewModel.state.collectAsState()
    // The login flag is part of the key, so a login builds a fresh gate with the new flag.
    val gateViewModel = purchaseRepository?.let {
        // Only built when a purchase repository is given; otherwise gateViewModel and gate are
        // null and nothing in the VIP path runs.
        viewModel<PurchaseGateViewModel>(
            key = "answer-gate-${key.subject}-$isLoggedIn",
            factory = PurchaseGateViewModel.factory(it, key.subject, isLoggedIn),
        )
    }
    // Null both when there is no repository and before the gate has any state, and the VIP strip
    // checks for null first.
    val gate = gateViewModel?.state?.collectAsState()?.value
    // Keyed on the gate instance, so refresh runs once per gate, including the fresh gate that a
    // changed login flag creates through the view model key.
    LaunchedEffect(gateViewModel) { gateViewModel?.refresh() }
    // System back takes the same path as the header's back arrow.
    BackHandler(onBack = onBack)

    // Top to bottom: header, divider, the question area that takes the spare height, the optional
    // VIP strip, then the footer.
    Column(Modifier.fillMaxSize().background(Color.White).statusBarsPadding().navigationBarsPadding()) {
        // The subtitle is only set when a purchase repository is present; onOpenPayment is passed
        // either way.
        TheoryHeader(
            title = key.practiceTitle(),
            onBack = onBack,
            subtitle = if (purchaseRepository != null) "技巧" else "",
            onSubtitleClick = onOpenPayment,
        )
        HorizontalDivider(thickness = .5.dp, color = Color(0xFFEEEEEE))

        // The pointerInput block restarts when the index or the question count changes, and
        // dragDistance starts again from zero.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .pointerInput(state.index, state.questionIds.size) {
                    // A swipe left beyond 56dp opens the next question and a swipe right the
                    // previous one; shorter drags are ignored.
                    var dragDistance = 0f
                    // Amounts are signed pixels summed over the whole drag, so a drag that goes
                    // left then back right partly cancels out; for example -40 then +10 totals
                    // -30.
                    detectHorizontalDragGestures(
                        onDragStart = { dragDistance = 0f },
                        onHorizontalDrag = { _, amount -> dragDistance += amount },
                        onDragEnd = {
                            val threshold = 56.dp.toPx()
                            when {
                                // Neither call is checked against the list bounds here, unlike the
                                // footer, which passes canPrevious and canNext; the view model
                                // gets the request as it is.
                                dragDistance < -threshold -> viewModel.next()
                                dragDistance > threshold -> viewModel.previous()
                            }
                        },
                    )
                },
        ) {
            // The view model clears the question while the next one loads, so the spinner shows
            // between questions too.
            if (state.isLoading || (state.isLoadingQuestion && state.question == null)) {
                // Centred in the weighted Box, so it sits in the middle of the question area and
                // not the whole screen.
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else if (state.error != null && state.question == null) {
                // Only shown when there is no question to keep; an error that comes while a
                // question is loaded leaves that question on screen.
                Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.error.orEmpty(), color = textSecondary, textAlign = TextAlign.Center)
                    // Hands the retry to the view model, which decides what to load again.
                    TextButton(onClick = viewModel::retry) { Text("重试") }
                }
            } else state.question?.let { question ->
                QuestionContent(
                    question = question,
                    number = state.index + 1,
                    total = state.questionIds.size,
                    selected = state.selectedOptions,
                    revealed = state.submitted,
                    onOption = viewModel::selectOption,
                    onCompletion = viewModel::submitMultiple,
                    practiceMode = true,
                    showExplanation = state.showExplanation,
                    onExplanationClick = null,
                )
            }
        }

        // Shown once the gate has answered and found no VIP for this subject.
        if (gate != null && !gate.isLoading && !gate.hasVip) PracticeVipBar(onOpenVip)

        // Only drawn while a question is loaded. For index 0 of 5 the footer shows 1/5 with
        // previous disabled; for index 4, 4 + 1 < 5 fails and next is disabled. The microphone
        // stays hidden here because voiceSupported is false, and the explanation button switches
        // between show and hide according to the current state.
        state.question?.let {
            AnswerFooter(
                current = state.index + 1,
                total = state.questionIds.size,
                canPrevious = state.index > 0,
                canNext = state.index + 1 < state.questionIds.size,
                favorite = state.isFavorite,
                voiceSupported = false,
                explanationVisible = state.showExplanation,
                onVoice = {},
                onShowExplanation = if (state.showExplanation) viewModel::hideExplanation else viewModel::showExplanation,
                onFavorite = viewModel::toggleFavorite,
                onPrevious = viewModel::previous,
                onCard = viewModel::showAnswerCard,
                onNext = viewModel::next,
            )
        }
    }

    // Drawn outside the Column, so the dialog covers the whole screen and not only the question
    // area.
    if (state.showAnswerCard) {
        AnswerCardOverlay(
            currentIndex = state.index,
            questionIds = state.questionIds,
            statuses = state.answerStatus,
            onSelect = viewModel::selectQuestion,
            onDismiss = viewModel::hideAnswerCard,
        )
    }
    // Tapping outside the dialog and tapping its button both clear the message, so it shows once
    // per message.
    state.message?.let {
        AlertDialog(
            onDismissRequest = viewModel::clearMessage,
            confirmButton = {
                TextButton(onClick = viewModel::clearMessage) { Text("知道了") }
            },
            text = { Text(it) },
        )
    }
}

/**
 * One question with its options. Revealed marks the right options green and a wrong choice red
 * and states the result; practice mode adds the confirm button for multiple-choice questions,
 * whose answer is handed in through onCompletion. The explanation block shows the answer, the
 * explanation and the keywords; with onExplanationClick it also offers to read the explanation.
 */
@Composable
fun QuestionContent(
    question: TheoryQuestion,
    number: Int,
    total: Int,
    selected: Set<String>,
    revealed: Boolean,
    onOption: (String) -> Unit,
    onCompletion: () -> Unit,
    practiceMode: Boolean,
    showExplanation: Boolean,
    onExplanationClick: (() -> Unit)?,
) {
    // Scrolls on its own, so a long stem, an image and the explanation all fit inside the weighted
    // area above the footer.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The type label gets a fixed suffix and sits on a blue tag; the total count is pushed
            // to the right by the weighted spacer.
            Text(
                question.type.label + "题",
                Modifier.background(brandBlue, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
                color = Color.White,
                fontSize = 12.sp,
            )
            Spacer(Modifier.weight(1f))
            Text("共 $total 题", color = textSecondary, fontSize = 13.sp)
        }
        Spacer(Modifier.height(10.dp))
        // number is 1-based, as given by the caller; HTML in the stem is stripped before display.
        Text("$number. ${question.text.plainText()}", color = Color(0xFF1F2329), fontSize = 17.sp, lineHeight = 26.sp)
        // The image only shows for a non-blank URL; Fit keeps its aspect ratio within the 220dp
        // height limit.
        if (question.imageUrl.isNotBlank()) {
            AsyncImage(
                model = question.imageUrl,
                contentDescription = "题目图片",
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).heightIn(max = 220.dp),
                contentScale = ContentScale.Fit,
            )
        }
        Spacer(Modifier.height(14.dp))
        // chosen and correct are worked out per option by key, so several options can be chosen or
        // correct at once for multiple-choice questions.
        question.options.forEach { option ->
            QuestionOptionRow(
                option = option,
                chosen = option.key in selected,
                correct = option.key in question.correctOptions,
                revealed = revealed,
                onClick = { onOption(option.key) },
            )
        }
        // Only multiple-choice questions in practice mode get a confirm button, and only until the
        // answer is shown; other types get no button here.
        if (practiceMode && question.type == QuestionType.Multiple && !revealed) {
            Button(
                onClick = onCompletion,
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp).height(44.dp),
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
            ) { Text(text = "确认答案", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        }
        if (revealed) {
            // The correct keys are sorted before joining, so correct options {C, A} read as "AC"
            // whatever order the set holds.
            val right = question.isCorrect(selected)
            Text(
                if (right) "回答正确" else "回答错误，正确答案：${question.correctOptions.sorted().joinToString("")}",
                Modifier.padding(top = 16.dp),
                color = if (right) AnswerRight else AnswerWrong,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Depends only on showExplanation, not on revealed, so the explanation can be opened
        // before answering.
        if (showExplanation) QuestionExplanation(question, onExplanationClick)
    }
}

/**
 * Example: with correct options {A} and choice {B}, after the answer is shown A is green, B red
 * and the rest unmarked; before that only B is blue.
 */
@Composable
private fun QuestionOptionRow(option: QuestionOption, chosen: Boolean, correct: Boolean, revealed: Boolean, onClick: () -> Unit) {
    // Before the answer is shown only the choice is marked; afterwards the right options are green
    // and a wrong choice red.
    val mark = when {
        // Checked before chosen, so a chosen option that is right turns green rather than red.
        revealed && correct -> AnswerRight
        revealed && chosen -> AnswerWrong
        chosen && !revealed -> brandBlue
        else -> null
    }
    // Clicks are switched off once the answer is shown, so a shown answer cannot be changed from
    // this row.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = !revealed, onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a mark the circle is filled in that colour and the letter turns white; without one
        // it is white with a grey border.
        Box(
            Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(mark ?: Color.White)
                .border(1.dp, mark ?: Color(0xFFD0D5DD), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(option.key, color = if (mark != null) Color.White else Color(0xFF333333), fontSize = 15.sp)
        }
        Spacer(Modifier.width(12.dp))
        // The option text takes the mark colour as well, so the whole row reads as right, wrong or
        // chosen.
        Text(option.text.plainText(), Modifier.weight(1f), color = mark ?: Color(0xFF333333), fontSize = 16.sp, lineHeight = 23.sp)
    }
}

@Composable
private fun QuestionExplanation(question: TheoryQuestion, onExplanationClick: (() -> Unit)?) {
    // A tinted rounded panel whose rows are spaced 8dp apart.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 20.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF5F7FB))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("题目解析", Modifier.weight(1f), color = Color(0xFF1F2329), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The read-aloud link only appears with a callback; the practice screen passes null,
            // so it never shows there.
            if (onExplanationClick != null) {
                Text("语音解读", Modifier.clickable(onClick = onExplanationClick), color = brandBlue, fontSize = 14.sp)
            }
        }
        // Uses the same sorted joining as the result line, so both show the letters in one order.
        Text("答案：${question.correctOptions.sorted().joinToString("")}", color = AnswerRight, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // A blank explanation after stripping HTML shows a placeholder text instead of an empty
        // line.
        Text(question.explanation.plainText().ifBlank { "暂无解读" }, color = Color(0xFF475569), fontSize = 14.sp, lineHeight = 22.sp)
        // The tips line is skipped entirely when there are no keywords.
        if (question.keywords.isNotBlank()) {
            Text("技巧：${question.keywords.plainText()}", color = Color(0xFFF27341), fontSize = 14.sp, lineHeight = 22.sp)
        }
    }
}

/**
 * Each tool takes weight 1f, so the five tools, or six when voice is supported, split the row
 * width equally.
 */
@Composable
fun AnswerFooter(
    current: Int,
    total: Int,
    canPrevious: Boolean,
    canNext: Boolean,
    favorite: Boolean,
    voiceSupported: Boolean,
    explanationVisible: Boolean,
    onVoice: () -> Unit,
    onShowExplanation: () -> Unit,
    onFavorite: () -> Unit,
    onPrevious: () -> Unit,
    onCard: () -> Unit,
    onNext: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        HorizontalDivider(thickness = .5.dp, color = Color(0xFFEEEEEE))
        Row(Modifier.fillMaxWidth().height(58.dp).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The favourite label and star follow the favorite flag; active also fills the star
            // and colours it gold.
            AnswerTool(AnswerToolIcon.Favorite, if (favorite) "已收藏" else "收藏", onFavorite, active = favorite)
            AnswerTool(AnswerToolIcon.Explanation, "解析", onShowExplanation, active = explanationVisible)
            // The microphone shows only where the question can be read aloud.
            if (voiceSupported) AnswerTool(AnswerToolIcon.Microphone, "语音", onVoice)
            AnswerTool(AnswerToolIcon.Previous, "上一题", onPrevious, enabled = canPrevious)
            // The label shows the current position over the total, and tapping it opens the answer
            // card.
            AnswerTool(AnswerToolIcon.Grid, "$current/$total", onCard)
            AnswerTool(AnswerToolIcon.Next, "下一题", onNext, enabled = canNext)
        }
    }
}

@Composable
private fun RowScope.AnswerTool(
    icon: AnswerToolIcon,
    label: String,
    onClick: () -> Unit,
    active: Boolean = false,
    enabled: Boolean = true,
) {
    // Disabled is checked first, so a disabled tool is grey even when active; an active favourite
    // is gold and any other active tool blue.
    val color = when {
        !enabled -> Color(0xFFC0C4CC)
        active && icon == AnswerToolIcon.Favorite -> Color(0xFFFFB400)
        active -> brandBlue
        else -> Color(0xFF606266)
    }
    // A disabled tool ignores taps but still takes its share of the row, so the layout does not
    // shift.
    Column(
        Modifier.weight(1f).fillMaxHeight().clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // filled only changes the star; the other glyphs are always drawn as outlines.
        AnswerToolGlyph(icon, color, filled = active)
        Spacer(Modifier.height(2.dp))
        Text(label, color = color, fontSize = 11.sp)
    }
}

@Composable
private fun AnswerToolGlyph(icon: AnswerToolIcon, color: Color, filled: Boolean) {
    // Every coordinate is a fraction of the canvas width or height, so the glyphs scale with the
    // 22dp size; all strokes are 1.8dp.
    Canvas(Modifier.size(22.dp)) {
        val stroke = 1.8.dp.toPx()
        val w = size.width
        val h = size.height
        when (icon) {
            // Two lines meeting at 32% of the width make a left-pointing chevron; Next mirrors it
            // with its point at 68%.
            AnswerToolIcon.Previous -> {
                drawLine(color, Offset(w * .62f, h * .2f), Offset(w * .32f, h * .5f), stroke, StrokeCap.Round)
                drawLine(color, Offset(w * .32f, h * .5f), Offset(w * .62f, h * .8f), stroke, StrokeCap.Round)
            }
            AnswerToolIcon.Next -> {
                drawLine(color, Offset(w * .38f, h * .2f), Offset(w * .68f, h * .5f), stroke, StrokeCap.Round)
                drawLine(color, Offset(w * .68f, h * .5f), Offset(w * .38f, h * .8f), stroke, StrokeCap.Round)
            }
            // Four squares each 34% wide at offsets 12% and 54%; 0.12 + 0.34 = 0.46 leaves an 8%
            // gap between columns and rows.
            AnswerToolIcon.Grid -> listOf(.12f to .12f, .54f to .12f, .12f to .54f, .54f to .54f).forEach { (x, y) ->
                drawRoundRect(color, Offset(w * x, h * y), Size(w * .34f, h * .34f), CornerRadius(2.dp.toPx()), style = Stroke(stroke))
            }
            // Capsule body, then a half ellipse from 0 to 180 degrees, which opens upward because
            // y grows downward, then a short stand below it.
            AnswerToolIcon.Microphone -> {
                drawRoundRect(color, Offset(w * .36f, h * .06f), Size(w * .28f, h * .5f), CornerRadius(w * .14f), style = Stroke(stroke))
                drawArc(color, 0f, 180f, false, Offset(w * .22f, h * .28f), Size(w * .56f, h * .46f), style = Stroke(stroke, cap = StrokeCap.Round))
                drawLine(color, Offset(w * .5f, h * .74f), Offset(w * .5f, h * .94f), stroke, StrokeCap.Round)
            }
            // A page outline with three text lines at 32%, 50% and 68% of the height.
            AnswerToolIcon.Explanation -> {
                drawRoundRect(color, Offset(w * .18f, h * .08f), Size(w * .64f, h * .84f), CornerRadius(2.dp.toPx()), style = Stroke(stroke))
                listOf(.32f, .5f, .68f).forEach { y ->
                    drawLine(color, Offset(w * .32f, h * y), Offset(w * .68f, h * y), stroke, StrokeCap.Round)
                }
            }
            AnswerToolIcon.Favorite -> {
                // A five-pointed star: outer and inner corners alternate every 36 degrees.
                val star = Path()
                // Even corners use the outer radius 0.46w and odd ones the inner 0.2w; the angle
                // starts at -90 degrees, the top point, and steps 36 degrees. The centre sits at
                // 54% of the height, slightly low.
                for (corner in 0 until 10) {
                    val radius = if (corner % 2 == 0) w * .46f else w * .2f
                    val angle = Math.toRadians(-90.0 + corner * 36.0)
                    val x = w / 2 + radius * Math.cos(angle).toFloat()
                    val y = h * .54f + radius * Math.sin(angle).toFloat()
                    if (corner == 0) star.moveTo(x, y) else star.lineTo(x, y)
                }
                // Closing joins the tenth corner back to the top point so the outline is complete
                // for both fill and stroke.
                star.close()
                // The filled star marks an active favourite; otherwise a round-joined outline
                // keeps the points soft.
                drawPath(star, color, style = if (filled) Fill else Stroke(stroke, join = StrokeJoin.Round))
            }
        }
    }
}

/**
 * The answer card: one numbered cell per question, green for a right answer, red for a wrong one
 * and grey for an unanswered one; the current question is outlined. Tapping a cell opens it.
 */
@Composable
fun AnswerCardOverlay(
    currentIndex: Int,
    questionIds: List<String>,
    statuses: Map<String, Boolean>,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the card take 92% of the screen width rather than the
    // platform's dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .fillMaxWidth(.92f)
                .heightIn(max = 520.dp)
                .background(Color.White, RoundedCornerShape(14.dp))
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("答题卡", Modifier.weight(1f), color = Color(0xFF1F2329), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text("关闭", Modifier.clickable(onClick = onDismiss).padding(4.dp), color = brandBlue, fontSize = 14.sp)
            }
            // Counts run over questionIds, so ids missing from statuses count as unanswered and
            // entries for other ids are ignored; for 10 ids with 6 true and 2 false the line shows
            // 6, 2 and 2.
            val right = questionIds.count { statuses[it] == true }
            val wrong = questionIds.count { statuses[it] == false }
            Text(
                "答对 $right 题 · 答错 $wrong 题 · 未答 ${questionIds.size - right - wrong} 题",
                Modifier.padding(top = 6.dp, bottom = 12.dp),
                color = textSecondary,
                fontSize = 13.sp,
            )
            // Six fixed columns; the lazy grid scrolls inside the card's 520dp height limit when
            // there are many questions.
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                contentPadding = PaddingValues(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // status is null for an unanswered question; only the cell at currentIndex gets a
                // visible blue border.
                itemsIndexed(questionIds) { index, id ->
                    val status = statuses[id]
                    // Each cell is a square circle whose fill follows the status; tapping it
                    // passes the 0-based index to onSelect.
                    Box(
                        Modifier
                            .aspectRatio(1f)
                            .clip(CircleShape)
                            .background(
                                when (status) {
                                    true -> Color(0xFFE3F6EF)
                                    false -> Color(0xFFFDE8E8)
                                    null -> Color(0xFFF2F3F5)
                                },
                            )
                            .border(if (index == currentIndex) 1.5.dp else 0.dp, if (index == currentIndex) brandBlue else Color.Transparent, CircleShape)
                            .clickable { onSelect(index) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Cells are numbered from 1 while onSelect receives the 0-based index.
                        Text(
                            "${index + 1}",
                            color = when (status) {
                                true -> AnswerRight
                                false -> AnswerWrong
                                null -> Color(0xFF606266)
                            },
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Only the pill on the right responds to taps; the rest of the strip is text.
 */
@Composable
private fun PracticeVipBar(onOpenVip: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color(0xFFFFF8EC)).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("精选 500 题 · 考前密卷 · 技巧课", Modifier.weight(1f), color = Color(0xFF5F4E38), fontSize = 13.sp)
        Text(
            "开通 VIP",
            Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFF3CB82))
                .clickable(onClick = onOpenVip)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = Color(0xFF372514),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Android's text-to-speech engine behind a QuestionSpeaker, shut down when the caller leaves the
 * composition. The engine binds asynchronously: text asked for before it is ready waits and is
 * spoken once initialisation succeeds, and each new text interrupts the one being read.
 */
@Composable
fun rememberQuestionSpeaker(): QuestionSpeaker {
    // The engine is tied to this context and is rebuilt if the context changes.
    val context = LocalContext.current
    // Holds at most one waiting text, so a newer request replaces an older one that was never
    // spoken.
    val pending = remember { AtomicReference<String?>(null) }
    val engine = remember(context) {
        // lateinit lets the init callback refer to the engine being built, since the callback runs
        // only after construction returns.
        lateinit var textToSpeech: TextToSpeech
        textToSpeech = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The language is set before the pending text is spoken, so that text is read with
                // it.
                textToSpeech.language = Locale.CHINA
                // getAndSet(null) takes the pending text and clears it in one step, so it is
                // spoken only once.
                pending.getAndSet(null)?.let { textToSpeech.speak(it, TextToSpeech.QUEUE_FLUSH, null, "question") }
            }
        }
        textToSpeech
    }
    // Keyed on the engine, so the old engine is stopped and shut down when it is replaced as well
    // as when the caller leaves.
    DisposableEffect(engine) {
        onDispose {
            engine.stop()
            engine.shutdown()
        }
    }
    // Remembered per engine, so callers keep the same speaker between recompositions; any result
    // other than SUCCESS stores the text for the init callback to speak.
    return remember(engine) {
        QuestionSpeaker { text ->
            if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "question") != TextToSpeech.SUCCESS) pending.set(text)
        }
    }
}

/**
 * The stem and then each option with its letter, as plain text for the speech engine; for example
 * "题干。A、选项一。B、选项二".
 */
fun TheoryQuestion.readableText(): String =
    (listOf(text.plainText()) + options.map { "${it.key}、${it.text.plainText()}" }).joinToString("。")

/**
 * The when covers every PracticeMode, so a new mode will not compile until it gets a title here.
 */
private fun PracticeKey.practiceTitle(): String = when (mode) {
    PracticeMode.Order -> "顺序练习"
    PracticeMode.Error -> "错题练习"
    PracticeMode.Favorite -> "收藏练习"
    PracticeMode.Exam -> "模拟考试"
    PracticeMode.Category -> "专项练习"
}

/**
 * Question texts may carry HTML; tags and entities are stripped and the result trimmed.
 */
private fun String.plainText(): String = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString().trim()

/**
 * A private top-level enum, so only code in this file can use it.
 */
private enum class AnswerToolIcon { Previous, Next, Grid, Microphone, Explanation, Favorite }
