/*
 * Runs a timed mock exam on one screen, driven by the state of an ExamViewModel and, when a
 * purchase repository is given, a PurchaseGateViewModel. User input (taps, swipes, back presses,
 * dialog buttons) goes to view model methods, and the screen only reads the resulting state back.
 * Flags in that state decide which overlays show: answer card, submit and exit confirmations,
 * submitting spinner, messages and the final result. The screen leaves once the state reports
 * exited or once the user acts on the result. In voice mode each newly shown question is spoken,
 * and its explanation can be shown and read aloud.
 */
package cn.elrozo.student.ui.answer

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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.purchase.PurchaseRepository
import cn.elrozo.student.data.theory.ExamSummary
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.TheoryRepository
import cn.elrozo.student.ui.theme.brandBlue
import cn.elrozo.student.ui.theme.textSecondary

private val ExamBlue = Color(0xFF527FFF)

@Composable
fun ExamScreen(
  repository: TheoryRepository,
  practiceKey: PracticeKey,
  withVoice: Boolean,
  onExit: () -> Unit,
  purchaseRepository: PurchaseRepository? = null,
  freeOnly: Boolean = false,
  onFinished: (() -> Unit)? = null,
) {
  // The key holds driver, subject and voice mode, so each combination gets its own view model
  // instance, e.g. switching withVoice starts from a separate state instead of sharing one.
  val viewModel: ExamViewModel = viewModel(
    key = "exam-${practiceKey.driver}-${practiceKey.subject}-${if (withVoice) "voice" else "silent"}",
    factory = ExamViewModel.factory(repository, practiceKey),
  )
  val state by viewModel.state.collectAsState()
  // Without a purchase repository no gate view model is created, so purchaseState stays null.
  val purchaseViewModel = purchaseRepository?.let {
    viewModel<PurchaseGateViewModel>(
      key = "exam-gate-${practiceKey.subject}-$freeOnly",
      factory = PurchaseGateViewModel.factory(it, practiceKey.subject, freeOnly),
    )
  }
  val purchaseState = purchaseViewModel?.state?.collectAsState()?.value
  // Refreshes purchase status again whenever the gate instance or freeOnly changes.
  LaunchedEffect(purchaseViewModel, freeOnly) { purchaseViewModel?.refresh() }
  // A null purchase state counts as not VIP, so the upsell can show before the refresh finishes;
  // it also needs a place to continue to, via onFinished.
  val showUpsell = purchaseRepository != null && purchaseState?.hasVip != true && onFinished != null
  val speaker = rememberQuestionSpeaker()
  // rememberSaveable keeps the explanation toggle across configuration changes; it is not reset
  // when the question changes.
  var explanationVisible by rememberSaveable { mutableStateOf(false) }

  // Once the result is shown, back leaves the screen instead of asking for confirmation
  BackHandler {
    if (state.summary != null) onExit() else viewModel.requestExit()
  }
  // Keyed on the question id, so speech starts once per newly shown question rather than on every
  // recomposition.
  LaunchedEffect(state.question?.id, withVoice) {
    if (withVoice) state.question?.let { speaker.speak(it.readableText()) }
  }
  // Save-and-exit leaves once the view model has stored the progress.
  LaunchedEffect(state.exited) {
    if (state.exited) onExit()
  }

  Column(Modifier.fillMaxSize().background(Color.White).statusBarsPadding().navigationBarsPadding()) {
    ExamHeader(state.remainingSeconds, viewModel::requestExit, viewModel::requestSubmit)
    HorizontalDivider(thickness = .5.dp, color = Color(0xFFEEEEEE))

    Box(
      Modifier
        .weight(1f)
        .fillMaxWidth()
        .background(Color.White)
        .pointerInput(state.index, state.questionIds.size) {
          // Sums signed horizontal movement in pixels for one drag; negative means a leftward
          // swipe.
          var dragDistance = 0f
          detectHorizontalDragGestures(
            onDragStart = { dragDistance = 0f },
            onHorizontalDrag = { _, amount -> dragDistance += amount },
            onDragEnd = {
              val threshold = 56.dp.toPx()
              when {
                // Only a drag longer than 56dp counts, e.g. at density 2 the threshold is 112px,
                // so -150px moves forward and -100px does nothing; the bounds checks stop at the
                // first and last question.
                dragDistance < -threshold && state.index + 1 < state.questionIds.size -> viewModel.next()
                dragDistance > threshold && state.index > 0 -> viewModel.previous()
              }
            },
          )
        },
    ) {
      // The spinner replaces content only when there is no question yet; while a later question
      // loads, the previous one stays visible.
      if (state.isLoading || (state.isLoadingQuestion && state.question == null)) {
        CircularProgressIndicator(Modifier.align(Alignment.Center))
      } else if (state.error != null && state.question == null) {
        Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
          Text(state.error.orEmpty(), color = textSecondary, textAlign = TextAlign.Center)
          TextButton(onClick = viewModel::retry) { Text("重试") }
        }
      } else state.question?.let { question ->
        QuestionContent(
          question = question,
          number = state.index + 1,
          total = state.questionIds.size,
          selected = state.answers[question.id].orEmpty(),
          revealed = false,
          onOption = viewModel::selectOption,
          onCompletion = {},
          practiceMode = false,
          showExplanation = withVoice && explanationVisible,
          onExplanationClick = if (withVoice) {
            { speaker.speak(state.question!!.explanation.plainText().ifBlank { "暂无解读" }) }
          } else {
            // Silent exams pass no explanation handler, and showExplanation above is false too.
            null
          },
        )
      }
    }

    // The footer appears only with a loaded question and uses the same bounds as the swipe handler
    // for previous and next.
    state.question?.let { question ->
      AnswerFooter(
        current = state.index + 1,
        total = state.questionIds.size,
        canPrevious = state.index > 0,
        canNext = state.index + 1 < state.questionIds.size,
        favorite = state.isFavorite,
        voiceSupported = withVoice,
        explanationVisible = explanationVisible,
        onVoice = { speaker.speak(question.readableText()) },
        onShowExplanation = { explanationVisible = !explanationVisible },
        onFavorite = viewModel::toggleFavorite,
        onPrevious = viewModel::previous,
        onCard = viewModel::showAnswerCard,
        onNext = viewModel::next,
      )
    }
  }

  if (state.showAnswerCard) {
    AnswerCardOverlay(
      currentIndex = state.index,
      questionIds = state.questionIds,
      statuses = state.answerStatus,
      onSelect = viewModel::selectQuestion,
      onDismiss = viewModel::hideAnswerCard,
    )
  }

  // Answered counts questions with a non-empty selection and wrong counts false statuses, so
  // unanswered is total minus answered, e.g. 100 total with 80 answered shows 20.
  if (state.showSubmitConfirmation) ExamSubmitDialog(
    answered = state.answers.count { it.value.isNotEmpty() },
    total = state.questionIds.size,
    wrong = state.answerStatus.values.count { !it },
    score = state.currentExamScore(practiceKey.pointsPerQuestion),
    onSubmit = viewModel::submit,
    onCancel = viewModel::cancelSubmit,
  )
  // Saving goes through the view model and leaves later via the exited effect; ending calls onExit
  // directly without saving.
  if (state.showExitConfirmation) {
    AlertDialog(
      onDismissRequest = viewModel::cancelExit,
      title = { Text("继续考试吗？") },
      text = { Text("当前进度可以恢复，时间也会暂停计时。") },
      confirmButton = { TextButton(onClick = viewModel::saveProgressAndExit) { Text("保存进度退出") } },
      dismissButton = { TextButton(onClick = onExit) { Text("结束考试") } },
    )
  }
  // An empty dismiss handler keeps the spinner on screen until isSubmitting clears.
  if (state.isSubmitting) AlertDialog(onDismissRequest = {}, confirmButton = {}, text = { CircularProgressIndicator() })
  state.message?.let {
    AlertDialog(
      onDismissRequest = viewModel::clearMessage,
      confirmButton = {
        TextButton(onClick = viewModel::clearMessage) { Text("知道了") }
      },
      text = { Text(it) },
    )
  }
  // The upsell is only offered on a failed exam; continuing first leaves the screen and then runs
  // onFinished.
  state.summary?.let {
    ExamResultDialog(
      summary = it,
      showUpsell = showUpsell && !it.passed,
      onContinue = {
        onExit()
        onFinished?.invoke()
      },
      onExit = onExit,
    )
  }
}

@Composable
private fun ExamHeader(remainingSeconds: Long, onBack: () -> Unit, onSubmit: () -> Unit) {
  // Red only for 1 to 299 seconds, e.g. 299 shows 04:59 in red, 300 shows 05:00 in the normal
  // colour, and 0 returns to normal.
  val danger = remainingSeconds in 1..299
  Box(Modifier.fillMaxWidth().height(48.dp)) {
    Box(Modifier.align(Alignment.CenterStart).size(48.dp).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
      // Draws a back chevron as two rounded lines meeting at the middle left of the box.
      Canvas(Modifier.size(22.dp)) {
        val stroke = 1.8.dp.toPx()
        drawLine(Color(0xFF303133), Offset(size.width * .66f, size.height * .2f), Offset(size.width * .34f, size.height * .5f), stroke, StrokeCap.Round)
        drawLine(Color(0xFF303133), Offset(size.width * .34f, size.height * .5f), Offset(size.width * .66f, size.height * .8f), stroke, StrokeCap.Round)
      }
    }
    // Negative remaining time is shown as 00:00; tabular figures keep the digits the same width so
    // the clock does not shift as it ticks.
    Text(
      text = "倒计时 ${clockText(remainingSeconds.coerceAtLeast(0))}",
      modifier = Modifier.align(Alignment.Center),
      color = if (danger) Color(0xFFEF4444) else Color(0xFF1F2329),
      fontSize = 16.sp,
      fontWeight = FontWeight.SemiBold,
      style = TextStyle(fontFeatureSettings = "tnum"),
    )
    Box(
      Modifier.align(Alignment.CenterEnd).padding(end = 12.dp).width(60.dp).height(30.dp)
        .border(1.5.dp, ExamBlue, RoundedCornerShape(15.dp)).clickable(onClick = onSubmit),
      contentAlignment = Alignment.Center,
    ) { Text("交卷", color = ExamBlue, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
  }
}

@Composable
private fun ExamSubmitDialog(
  answered: Int,
  total: Int,
  wrong: Int,
  score: Int,
  onSubmit: () -> Unit,
  onCancel: () -> Unit,
) {
  AlertDialog(
    onDismissRequest = onCancel,
    confirmButton = {
      Button(onClick = onSubmit, colors = ButtonDefaults.buttonColors(containerColor = brandBlue)) { Text("确定") }
    },
    dismissButton = { TextButton(onClick = onCancel) { Text("取消") } },
    text = {
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("百分驾考", fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(26.dp))
        Row(Modifier.fillMaxWidth()) {
          Text("总题数：${total}题", Modifier.weight(1f), fontSize = 14.sp)
          Text("未作答题：${total - answered}题", Modifier.weight(1f), fontSize = 14.sp)
        }
        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth()) {
          Text("错题数：${wrong}题", Modifier.weight(1f), fontSize = 14.sp)
          Text("考试得分：${score}分", Modifier.weight(1f), fontSize = 14.sp)
        }
      }
    },
  )
}

/**
 * Correct answers times points per question, capped at 100, e.g. 55 correct at 2 points gives 110,
 * shown as 100.
 */
private fun ExamUiState.currentExamScore(pointsPerQuestion: Int): Int = (answerStatus.values.count { it } * pointsPerQuestion).coerceAtMost(100)

@Composable
private fun ExamResultDialog(
  summary: ExamSummary,
  showUpsell: Boolean = false,
  onContinue: () -> Unit = {},
  onExit: () -> Unit,
) {
  // Tapping outside does nothing, so only the buttons close the result.
  AlertDialog(
    onDismissRequest = {},
    title = {
      Text(
        if (summary.passed) "考试通过" else "距合格还差 ${(90 - summary.score).coerceAtLeast(1)} 分",
        color = if (summary.passed) Color(0xFF0FA877) else Color(0xFF09264B),
        fontWeight = FontWeight.Bold,
      )
    },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("${summary.score} 分", color = if (summary.passed) Color(0xFF0FA877) else Color(0xFFE64A4A), fontSize = 38.sp, fontWeight = FontWeight.Bold)
        Text("总题数 ${summary.total} · 正确 ${summary.correct} · 错误 ${summary.wrong} · 未答 ${summary.unanswered}")
        Text("用时 ${clockText(summary.elapsedSeconds)}")
        summary.message?.let { Text(it, color = textSecondary, fontSize = 13.sp) }
        if (showUpsell) {
          Spacer(Modifier.height(4.dp))
          Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFFFF8EC)).border(1.dp, Color(0xFFF2DEC0), RoundedCornerShape(12.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("考前冲刺推荐 · 考不过补偿", color = Color(0xFF09264B), fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Text("刷透高频精选 500 题 + 考前密卷 + 一题会 8 题口诀，快速稳定上 95 分。", color = Color(0xFF5F4E38), fontSize = 13.sp, lineHeight = 19.sp)
          }
        }
      }
    },
    confirmButton = {
      if (showUpsell) {
        // With the upsell the main button continues to onFinished and the secondary button only
        // exits.
        Button(onClick = onContinue, shape = RoundedCornerShape(20.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF3CB82), contentColor = Color(0xFF372514))) { Text("¥13.9/月 解锁冲刺包") }
      } else {
        // Without the upsell this is the only button, and it just leaves the screen.
        Button(onClick = onExit, shape = RoundedCornerShape(20.dp), colors = ButtonDefaults.buttonColors(containerColor = brandBlue)) { Text("写入记录") }
      }
    },
    dismissButton = if (showUpsell) ({ TextButton(onClick = onExit) { Text("返回首页") } }) else null,
  )
}

/**
 * Strips HTML markup and surrounding whitespace so explanations are spoken as plain text; a blank
 * result makes the caller speak its fallback phrase.
 */
private fun String.plainText(): String = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString().trim()
/**
 * Minutes are not wrapped into hours, e.g. 3725 seconds formats as 62:05.
 */
private fun clockText(seconds: Long): String = "%02d:%02d".format(seconds / 60, seconds % 60)
