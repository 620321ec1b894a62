/*
 * Drives a timed theory exam screen for one practice key: it loads the paper's question ids,
 * fetches questions as they are opened, records answers, counts down and submits through the
 * repository. All screen state lives in one StateFlow of ExamUiState, and each action updates it
 * with copy. Opened questions are cached in a map that is passed on at submission. Two jobs are
 * kept: loadJob for the paper or current-question load, which each new navigation cancels, and
 * timerJob for the countdown, which stops on submit or exit and restarts after a failed submit.
 */
package cn.elrozo.student.ui.answer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.QuestionType
import cn.elrozo.student.data.theory.TheoryQuestion
import cn.elrozo.student.data.theory.TheoryRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ExamViewModel(
    private val repository: TheoryRepository,
    private val key: PracticeKey,
) : ViewModel() {
    private val mutableState = MutableStateFlow(ExamUiState())
    val state: StateFlow<ExamUiState> = mutableState.asStateFlow()

    /**
     * Holds the questions opened so far, keyed by id. Only loadQuestion adds to it, so it can hold
     * fewer entries than questionIds when submitExam receives it.
     */
    private val questions = linkedMapOf<String, TheoryQuestion>()
    /**
     * At most one paper or question load runs at a time. A new load cancels this job, so a slower
     * earlier load cannot overwrite a newer question.
     */
    private var loadJob: Job? = null
    private var timerJob: Job? = null

    init {
        loadPaper()
    }

    fun retry() = loadPaper()

    fun selectOption(option: String) {
        val current = state.value
        val question = current.question ?: return
        // Answers are frozen once a summary exists or while a submission is in flight.
        if (
            current.summary != null ||
            current.isSubmitting
        ) {
            return
        }
        val nextAnswers = current.answers[question.id].orEmpty().toMutableSet()
        // Multiple-choice options toggle, while other types keep one choice. For example, a
        // multiple question holding {A} becomes {A, B} after selecting B, and then {B} after
        // selecting A again.
        if (question.type == QuestionType.Multiple) {
            if (!nextAnswers.add(option)) nextAnswers.remove(option)
        } else {
            nextAnswers.clear()
            nextAnswers.add(option)
        }
        mutableState.update {
            it.copy(
                answers = it.answers + (question.id to nextAnswers),
                answerStatus = it.answerStatus + (question.id to question.isCorrect(nextAnswers)),
            )
        }
    }

    fun toggleFavorite() {
        val question = state.value.question ?: return
        val id = question.id ?: return
        viewModelScope.launch {
            runCatching { repository.toggleFavorite(key, id) }
                .onSuccess { result ->
                    mutableState.update {
                        it.copy(
                            isFavorite = if (it.question?.id == id) result.isFavorite else it.isFavorite,
                            message = result.syncMessage,
                        )
                    }
                }
                .onFailure { error ->
                    mutableState.update {
                        it.copy(
                            message = error.message.orEmpty()
                                .ifBlank { "收藏操作失败" },
                        )
                    }
                }
        }
    }

    fun clearMessage() = mutableState.update { it.copy(message = null) }

    fun previous() = openAt(state.value.index - 1)

    fun next() = openAt(state.value.index + 1)

    fun selectQuestion(index: Int) {
        // The answer card is closed before navigating, even when openAt ignores the index.
        mutableState.update { it.copy(showAnswerCard = false) }
        openAt(index)
    }

    fun showAnswerCard() = mutableState.update { it.copy(showAnswerCard = true) }

    fun hideAnswerCard() = mutableState.update { it.copy(showAnswerCard = false) }

    fun requestSubmit() = mutableState.update { it.copy(showSubmitConfirmation = true) }

    fun cancelSubmit() = mutableState.update { it.copy(showSubmitConfirmation = false) }

    fun requestExit() = mutableState.update { it.copy(showExitConfirmation = true) }

    fun cancelExit() = mutableState.update { it.copy(showExitConfirmation = false) }

    /**
     * Stops the countdown, keeps the current position as this exam key's saved progress and then
     * marks the exam as left, which closes the screen. A failed save still leaves.
     */
    fun saveProgressAndExit() {
        timerJob?.cancel()
        val index = state.value.index
        viewModelScope.launch {
            runCatching { repository.saveProgress(key, index) }
            mutableState.update { it.copy(showExitConfirmation = false, exited = true) }
        }
    }

    fun submit() {
        val current = state.value
        // This guard stops a double submit, whether it comes from the button and the timer
        // together or from repeated taps.
        if (current.isSubmitting || current.summary != null) return
        // The countdown is stopped so it cannot tick or auto-submit while the request is pending.
        timerJob?.cancel()
        viewModelScope.launch {
            // Answers and remaining time are captured here. For example, 2700 - 600 remaining
            // gives elapsedSeconds 2100.
            val submittingState = state.value
            mutableState.update {
                it.copy(
                    showSubmitConfirmation = false,
                    isSubmitting = true,
                    error = null,
                )
            }
            runCatching {
                repository.submitExam(
                    key = key,
                    questions = questions,
                    answers = submittingState.answers,
                    total = submittingState.questionIds.size,
                    elapsedSeconds = EXAM_SECONDS - submittingState.remainingSeconds,
                )
            }.onSuccess { summary ->
                mutableState.update { it.copy(isSubmitting = false, summary = summary) }
            }.onFailure { error ->
                mutableState.update {
                    it.copy(
                        isSubmitting = false,
                        error = error.message.orEmpty().ifBlank { "交卷失败" },
                    )
                }
                // Resume the countdown while time remains; the exam can be submitted again by hand.
                if (state.value.remainingSeconds > 0) startTimer()
            }
        }
    }

    private fun loadPaper() {
        // Both jobs are cancelled first, so retry never leaves an older load or countdown running
        // beside the new one.
        loadJob?.cancel()
        timerJob?.cancel()
        loadJob = viewModelScope.launch {
            // The reset happens inside the job, so the screen shows a fresh loading state before
            // the repository call.
            mutableState.value = ExamUiState()
            val bundle = runCatching { repository.loadPractice(key) }.getOrElse { error ->
                if (error is CancellationException) throw error
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        error = error.message.orEmpty().ifBlank { "试卷加载失败" },
                    )
                }
                return@launch
            }
            // questionIds must be in state before loadQuestion, which reads them from state. The
            // timer starts as soon as the paper is known, before the first question arrives.
            mutableState.update { it.copy(isLoading = false, questionIds = bundle.ids) }
            startTimer()
            loadQuestion(0, bundle.initialQuestion)
        }
    }

    private fun openAt(index: Int) {
        val snapshot = state.value
        // Out-of-range indices are ignored, such as previous() at 0 or next() on the last
        // question. Reopening the current index is ignored as well.
        if (index !in snapshot.questionIds.indices || index == snapshot.index) return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            loadQuestion(index, initial = null)
        }
    }

    private suspend fun loadQuestion(index: Int, initial: TheoryQuestion?) {
        val ids = state.value.questionIds
        if (index !in ids.indices) return
        val id = ids[index]
        // The index moves immediately, before the question arrives, so a quick second previous or
        // next counts from the new position.
        mutableState.update { it.copy(index = index, isLoadingQuestion = true, error = null) }
        runCatching {
            // Cached question first, then the preloaded one, then the repository.
            val question = questions[id]
                ?: initial?.takeIf { it.id == id }
                ?: repository.loadQuestion(key, id)
            // The favorite flag is read from the repository on every open, even when the question
            // is cached.
            val favorite = repository.isFavorite(key, id)
            question to favorite
        }.onSuccess { (question, favorite) ->
            questions[question.id] = question
            mutableState.update {
                it.copy(
                    question = question,
                    isLoadingQuestion = false,
                    isFavorite = favorite,
                )
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            mutableState.update {
                it.copy(
                    isLoadingQuestion = false,
                    error = error.message.orEmpty().ifBlank { "题目加载失败" },
                )
            }
        }
    }

    private fun startTimer() {
        // Any earlier countdown is cancelled so that only one loop decrements remainingSeconds.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (
                state.value.remainingSeconds > 0 &&
                state.value.summary == null
            ) {
                delay(1_000)
                mutableState.update {
                    it.copy(
                        remainingSeconds = (it.remainingSeconds - 1).coerceAtLeast(0),
                    )
                }
            }
            // Time is up: hand in the paper automatically.
            if (
                state.value.remainingSeconds == 0L &&
                state.value.summary == null
            ) submit()
        }
    }

    companion object {
        /**
         * 45 minutes is 2700 seconds, the base from which submit derives elapsedSeconds.
         */
        private const val EXAM_SECONDS = 45 * 60L

        /**
         * This builds the ViewModel with its repository and key, because the class has no
         * no-argument constructor.
         */
        fun factory(repository: TheoryRepository, key: PracticeKey): ViewModelProvider.Factory = viewModelFactory {
            initializer { ExamViewModel(repository, key) }
        }
    }
}
