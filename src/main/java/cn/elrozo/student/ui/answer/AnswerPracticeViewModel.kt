/*
 * Runs a question-by-question practice session for one practice key. It loads the id list, saved
 * progress and answer records, fetches each question as the user moves, records answers through
 * the repository, and exposes everything as one state flow. Practice and question loads share
 * loadJob, so starting a new load cancels the one in flight, and the recording flag blocks
 * overlapping submits. Multiple-choice questions gather selections until submitMultiple, while any
 * other type submits on the first tap. After a correct answer it moves on after half a second, but
 * only if that question is still shown.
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

class AnswerPracticeViewModel(
    private val repository: TheoryRepository,
    private val key: PracticeKey,
) : ViewModel() {
    /**
     * Every change goes through update with copy, so collectors always see whole snapshots.
     */
    private val mutableState = MutableStateFlow(AnswerPracticeUiState())
    val state: StateFlow<AnswerPracticeUiState> = mutableState.asStateFlow()
    /**
     * Holds the latest practice or question load; loadPractice and openAt cancel it first, so only
     * the newest load writes state.
     */
    private var loadJob: Job? = null
    // Set while an answer is being recorded, so a second tap is ignored until it returns.
    private var recording = false

    /**
     * Loading starts on construction, which is why the default state has isLoading true.
     */
    init {
        loadPractice()
    }

    fun retry() = loadPractice()

    /**
     * Does nothing without a question or after submission; for multiple choice a second tap on the
     * same option removes it, because add returns false.
     */
    fun selectOption(option: String) {
        val current = state.value
        val question = current.question ?: return
        if (current.submitted) return
        if (question.type == QuestionType.Multiple) {
            mutableState.update { value ->
                val options = value.selectedOptions.toMutableSet()
                if (!options.add(option)) options.remove(option)
                value.copy(selectedOptions = options)
            }
        } else {
            submit(setOf(option))
        }
    }

    /**
     * Requires two or more selections; submit itself still rejects a question that is already
     * submitted.
     */
    fun submitMultiple() {
        val current = state.value
        if (current.selectedOptions.size < 2) {
            showMessage("这是多选题，请至少选择两个答案")
            return
        }
        submit(current.selectedOptions)
    }

    /**
     * At index 0 this does nothing, because openAt rejects -1; next likewise stops at the last id.
     */
    fun previous() = openAt(state.value.index - 1)

    fun next() = openAt(state.value.index + 1)

    /**
     * The card closes even when openAt then ignores the index.
     */
    fun selectQuestion(index: Int) {
        mutableState.update { it.copy(showAnswerCard = false) }
        openAt(index)
    }

    fun toggleFavorite() {
        val question = state.value.question ?: return
        val id = question.id ?: return
        viewModelScope.launch {
            try {
                val result = repository.toggleFavorite(key, id)
                mutableState.update {
                    // The result applies only if the toggled question is still shown, so a late
                    // reply cannot mark another question; the sync message is shown either way.
                    it.copy(isFavorite = if (it.question?.id == id) result.isFavorite else it.isFavorite, message = result.syncMessage)
                }
            } catch (throwable: Throwable) {
                showMessage(throwable.userMessage())
            }
        }
    }

    fun showExplanation() = mutableState.update { it.copy(showExplanation = true) }

    fun hideExplanation() = mutableState.update { it.copy(showExplanation = false) }

    fun showAnswerCard() = mutableState.update { it.copy(showAnswerCard = true) }

    fun hideAnswerCard() = mutableState.update { it.copy(showAnswerCard = false) }

    fun clearMessage() = mutableState.update { it.copy(message = null) }

    fun showMessage(message: String) = mutableState.update { it.copy(message = message) }

    /**
     * Bundle, records and progress are fetched in order, and any failure sets error. Cancellation
     * is rethrown so a superseded load writes nothing.
     */
    private fun loadPractice() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            mutableState.update { it.copy(isLoading = true, error = null) }
            runCatching {
                val bundle = repository.loadPractice(key)
                val records = repository.records(key)
                val savedProgress = repository.progress(key)
                // coerceIn throws on an empty id list, so a practice with no questions ends in
                // error. A saved progress of 120 with 100 ids resumes at 99.
                Triple(bundle, records, savedProgress.coerceIn(bundle.ids.indices))
            }
                .onSuccess { (bundle, records, progress) ->
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            questionIds = bundle.ids,
                            index = progress,
                            answerStatus = records,
                        )
                    }
                    // This runs inside the same job, so a retry or navigation also cancels it.
                    loadQuestion(progress, bundle.initialQuestion)
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    mutableState.update { it.copy(isLoading = false, error = throwable.userMessage()) }
                }
        }
    }

    private fun openAt(index: Int) {
        val size = state.value.questionIds.size
        // With 10 ids, index 10 is ignored, and so is the current index unless its question is
        // null, as after a failed load.
        if (index !in 0 until size || index == state.value.index && state.value.question != null) return
        loadJob?.cancel()
        loadJob = viewModelScope.launch { loadQuestion(index, null) }
    }

    /**
     * The old question and answer are cleared before fetching, so stale selections never show; on
     * failure the question stays null with an error.
     */
    private suspend fun loadQuestion(index: Int, initialQuestion: TheoryQuestion?) {
        val ids = state.value.questionIds
        if (index !in ids.indices) return
        val questionId = ids[index]
        mutableState.update {
            it.copy(
                isLoadingQuestion = true,
                error = null,
                index = index,
                question = null,
                selectedOptions = emptySet(),
                submitted = false,
                answerCorrect = null,
            )
        }
        runCatching {
            // The bundle's prefetched question is used only when its id matches the requested
            // slot, which saves a repository call.
            val question = initialQuestion?.takeIf { it.id == questionId } ?: repository.loadQuestion(key, questionId)
            val record = repository.record(key, questionId)
            val favorite = repository.isFavorite(key, questionId)
            // Progress is saved each time a question opens, so the next loadPractice resumes here.
            repository.saveProgress(key, index)
            Triple(question, record, favorite)
        }
            .onSuccess { (question, record, favorite) ->
                mutableState.update {
                    it.copy(
                        isLoadingQuestion = false,
                        question = question,
                        selectedOptions = record?.answer.orEmpty().map(Char::toString).toSet(),
                        submitted = record != null,
                        answerCorrect = record?.correct,
                        isFavorite = favorite,
                    )
                }
            }
            .onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                mutableState.update { it.copy(isLoadingQuestion = false, error = throwable.userMessage()) }
            }
    }

    /**
     * The recording flag is set before launch and cleared in finally, even on failure. A failed
     * record only shows a message, which leaves the question open to submit again.
     */
    private fun submit(selectedOptions: Set<String>) {
        val current = state.value
        val question = current.question ?: return
        if (current.submitted || recording) return
        recording = true
        viewModelScope.launch {
            val result = try {
                repository.record(key, question, selectedOptions)
            } catch (throwable: Throwable) {
                showMessage(throwable.userMessage())
                return@launch
            } finally {
                recording = false
            }
            mutableState.update {
                it.copy(
                    selectedOptions = selectedOptions,
                    submitted = true,
                    answerCorrect = result.correct,
                    answerStatus = it.answerStatus + (question.id to result.correct),
                    message = result.syncMessage,
                )
            }
            // A failed sync becomes a prefixed message instead of ending the coroutine, and a null
            // result adds nothing.
            val syncMessage = runCatching { repository.syncVip500Completion(key, state.value.questionIds) }
                .getOrElse { throwable -> "精选题完成进度同步失败：${throwable.userMessage()}" }
            if (syncMessage != null) {
                mutableState.update {
                    // Joins the record and sync messages, dropping duplicates: "a" and "b" give
                    // "a；b", while "a" and "a" give "a".
                    it.copy(message = listOfNotNull(it.message, syncMessage).distinct().joinToString("；"))
                }
            }
            // Moves on automatically after a correct answer.
            if (!result.correct) return@launch
            delay(500L)
            // The user may have navigated during the delay, so it advances only if the answered
            // question is still shown.
            if (state.value.question?.id == question.id) next()
        }
    }

    companion object {
        /**
         * The factory supplies the constructor arguments that the default ViewModel creation
         * cannot provide.
         */
        fun factory(repository: TheoryRepository, key: PracticeKey): ViewModelProvider.Factory = viewModelFactory {
            initializer { AnswerPracticeViewModel(repository, key) }
        }
    }
}

/**
 * A null or blank message falls back to the fixed text.
 */
private fun Throwable.userMessage(): String = message?.ifBlank { "题库请求失败" } ?: "题库请求失败"
