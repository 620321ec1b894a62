/*
 * Connects theory-question practice to a remote question API, a local learning database and the
 * current login session. Question lists and details come from the server, and details are kept in
 * an in-memory cache. Answers, progress, error and favorite bookmarks and exam scores are written
 * locally first, then pushed to the server only when a session exists. A bookmark's sync state
 * moves from local or pending to synced once a remote call succeeds, and removal checks that state
 * to decide whether a server delete is needed. Sync failures are caught and turned into
 * user-facing messages, while load paths such as rankings and catalogs let ApiException propagate.
 */
package cn.elrozo.student.data.theory

import cn.elrozo.student.data.learning.AnswerBookmarkEntity
import cn.elrozo.student.data.learning.AnswerProgressEntity
import cn.elrozo.student.data.learning.AnswerRecordEntity
import cn.elrozo.student.data.learning.ExamScoreEntity
import cn.elrozo.student.data.learning.LearningDao
import cn.elrozo.student.data.network.ApiEnvelope
import cn.elrozo.student.data.network.ApiException
import cn.elrozo.student.data.session.SessionStore
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap

/**
 * nowEpochMillis is the one clock for every timestamp this repository writes, so replacing it
 * fixes all stored times; exam scores store it divided by 1000.
 */
class TheoryRepository(
    private val api: TheoryApi,
    private val learningDao: LearningDao,
    private val sessionStore: SessionStore,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Holds question details keyed only by question id and is filled by loadPractice and
    // loadQuestion. Entries are never removed here, so a hit returns the same object whatever the
    // key's subject, driver or mode.
    private val questionCache = ConcurrentHashMap<String, TheoryQuestion>()

    suspend fun loadPractice(key: PracticeKey): PracticeBundle {
        // Error and favorite modes build the id list from local bookmarks, so the list itself
        // needs no request; distinct keeps the first occurrence of each id.
        if (key.mode == PracticeMode.Error || key.mode == PracticeMode.Favorite) {
            val ids = learningDao.getBookmarks(key.driver, key.subject, key.mode.bookmarkKind)
                .map(AnswerBookmarkEntity::questionId)
                .distinct()
            if (ids.isEmpty()) throw ApiException(-1, if (key.mode == PracticeMode.Error) "暂无错题" else "暂无收藏")
            // Only the first question is fetched up front, through the cache-aware loadQuestion;
            // the rest stay as bare ids in the bundle.
            val first = loadQuestion(key, ids.first())
            return PracticeBundle(ids, first)
        }
        val payload = api.questions(
            key.subject,
            key.driver,
            key.apiPracticeType,
            key.categoryId,
        ).requireData().requireBusinessSuccess()
        // The server returns the ordered id list plus, in info, one question's details, which are
        // cached; first can be null on this path, unlike the bookmark path.
        val ids = payload.data?.distinct().orEmpty()
        if (ids.isEmpty()) throw ApiException(-1, "题库为空")
        val first = payload.info?.toDomain()?.also { questionCache[it.id] = it }
        return PracticeBundle(ids, first)
    }

    suspend fun loadQuestion(key: PracticeKey, questionId: String): TheoryQuestion {
        questionCache[questionId]?.let { return it }
        // The list endpoint is reused with a question id appended to fetch one question's details.
        // A missing info is an error here rather than a null result.
        val payload = api.questions(key.subject, key.driver, key.apiPracticeType, key.categoryId, questionId)
            .requireData()
            .requireBusinessSuccess()
        val question = payload.info?.toDomain()
        if (question != null) {
            questionCache[question.id] = question
            return question
        }
        throw ApiException(-1, "题目详情为空")
    }

    suspend fun progress(key: PracticeKey): Int {
        // With no stored row, the practice starts at position 0.
        return learningDao.getProgress(key.driver, key.subject, key.localPracticeType, key.categoryId)?.position ?: 0
    }

    suspend fun saveProgress(key: PracticeKey, position: Int) {
        // Stores the position under the same driver, subject, local practice type and category
        // that progress reads back.
        learningDao.saveProgress(
            AnswerProgressEntity(
                driver = key.driver,
                subject = key.subject,
                practiceType = key.localPracticeType,
                categoryId = key.categoryId,
                position = position,
                updatedAtEpochMillis = nowEpochMillis(),
            ),
        )
    }

    suspend fun record(key: PracticeKey, question: TheoryQuestion, selectedOptions: Set<String>): RecordResult {
        val correct = question.isCorrect(selectedOptions)
        // The answer is stored as the selected options sorted and joined, so a selection of C and
        // A is saved as AC whatever the click order.
        learningDao.saveRecord(
            AnswerRecordEntity(
                questionId = question.id,
                driver = key.driver,
                subject = key.subject,
                source = key.localPracticeType,
                answer = selectedOptions.sorted().joinToString(""),
                correct = correct,
                updatedAtEpochMillis = nowEpochMillis(),
            ),
        )
        // Correct answers stop here: no bookmark is written, and any existing error bookmark is
        // left in place.
        if (correct) return RecordResult(correct = true, syncMessage = null)

        val currentSession = sessionStore.current()
        val remoteAvailable = currentSession != null
        // Every wrong answer gets a local error bookmark. It is marked pending when a session
        // exists, so a failed upload leaves it visibly unsynced, and local when there is no
        // session.
        learningDao.saveBookmark(
            bookmark(
                key = key,
                questionId = question.id,
                kind = KIND_ERROR,
                syncState = if (remoteAvailable) SYNC_PENDING else SYNC_LOCAL,
            ),
        )
        if (!remoteAvailable) return RecordResult(correct = false, syncMessage = null)

        // Upload failures are caught so the saved record and bookmark stay. Only a successful
        // upload rewrites the bookmark as synced; otherwise it stays pending and the caller gets a
        // message.
        val syncError = runCatching {
            api.addError(ErrorQuestionRequest(question.id, key.serverSubject)).requireMutationSuccess()
        }.exceptionOrNull()
        if (syncError == null) {
            learningDao.saveBookmark(bookmark(key, question.id, KIND_ERROR, SYNCED))
        }
        val message = syncError
            ?.let { "错题已保存到本机，服务器同步失败：${it.visibleMessage()}" }
        return RecordResult(correct = false, syncMessage = message)
    }

    // Returns the stored record for one question under the key's local practice type, or null if
    // it was never answered.
    suspend fun record(key: PracticeKey, questionId: String): AnswerRecordEntity? {
        return learningDao.getRecord(questionId, key.driver, key.subject, key.localPracticeType)
    }

    // Only records whose source matches the key's local practice type count. If several rows share
    // a question id, associate keeps the last one the DAO returned.
    suspend fun records(key: PracticeKey): Map<String, Boolean> {
        return learningDao.getRecords(key.driver, key.subject)
            .filter { it.source == key.localPracticeType }
            .associate { it.questionId to it.correct }
    }

    suspend fun localProfileStats(key: PracticeKey): LocalProfileStats {
        // Unlike records, this covers every source: for each question, the newest row by update
        // time decides correctness. Example: 10 distinct questions whose latest answers include 8
        // correct give answeredCount 10 and accuracyPercent 80.0; with no records the result is
        // 0.0, not a division by zero.
        val records = learningDao.getRecords(key.driver, key.subject)
            .groupBy { it.questionId }
            .mapNotNull { (_, values) -> values.maxByOrNull { it.updatedAtEpochMillis } }
        val total = records.size
        val correct = records.count { it.correct }
        return LocalProfileStats(
            answeredCount = total,
            accuracyPercent = if (total == 0) 0.0 else correct * 100.0 / total,
            errorCount = learningDao.getBookmarks(key.driver, key.subject, KIND_ERROR).size,
            favoriteCount = learningDao.getBookmarks(key.driver, key.subject, KIND_FAVORITE).size,
        )
    }

    suspend fun history(key: PracticeKey, mode: PracticeMode): HistoryResult {
        // Only bookmark-backed modes are accepted; Order fails with IllegalArgumentException.
        require(mode != PracticeMode.Order)
        // With no session, the remote side counts as a successful empty result, so no failure
        // message is produced.
        val remoteItems = if (sessionStore.current() == null) {
            Result.success(emptyList<TheoryHistoryItem>())
        } else {
            // Any remote exception, including ApiException from a business status of -1, is
            // captured in the Result instead of propagating.
            runCatching {
                val payload = if (mode == PracticeMode.Error) {
                    api.errors(subject = key.serverSubject)
                } else {
                    api.favorites(subject = key.serverSubject)
                }.requireData().requireBusinessSuccess()
                payload.data?.list.orEmpty().mapNotNull { item -> item.toHistoryItem() }
            }
        }
        val remoteFailure = remoteItems.exceptionOrNull()
        val remoteList = remoteItems.getOrNull().orEmpty()
        if (remoteList.isNotEmpty()) {
            // Each server entry is written back as a synced local bookmark, so later reads and
            // removeHistory see it.
            remoteList.forEach { learningDao.saveBookmark(bookmark(key, it.questionId, mode.bookmarkKind, SYNCED)) }
        }

        val localIds = learningDao.getBookmarks(key.driver, key.subject, mode.bookmarkKind)
            .map(AnswerBookmarkEntity::questionId)
        val remoteById = remoteList.associateBy { it.questionId }
        // Server ids come first in server order, then local-only ids; distinct removes ids found
        // in both. Example: remote a,b and local b,c give a,b,c.
        val ids = (remoteList.map { it.questionId } + localIds).distinct()
        val items = ids.map { id ->
            remoteById[id] ?: loadQuestion(key.copy(mode = mode), id).toHistoryItem()
        }
        val message = remoteFailure
            ?.let { "服务器记录加载失败，当前显示本机记录：${it.visibleMessage()}" }
        return HistoryResult(items, message)
    }

    suspend fun removeHistory(key: PracticeKey, mode: PracticeMode, questionId: String): FavoriteResult {
        require(mode != PracticeMode.Order)
        val session = sessionStore.current()
        val bookmark = learningDao.getBookmark(questionId, key.driver, key.subject, mode.bookmarkKind)
        // The server delete is skipped only when the local bookmark is explicitly local. A missing
        // bookmark has a null sync state, so it still triggers the remote call when logged in.
        if (session != null && bookmark?.syncState != SYNC_LOCAL) {
            runCatching {
                if (mode == PracticeMode.Error) {
                    api.removeError(RemoveErrorRequest(questionId))
                } else {
                    api.removeFavorite(RemoveFavoriteRequest(questionId))
                }.requireMutationSuccess()
            }.exceptionOrNull()?.let {
                // When the server delete fails, the local bookmark is kept and the result reports
                // isFavorite true with a message.
                return FavoriteResult(true, "服务器删除失败：${it.visibleMessage()}")
            }
        }
        learningDao.deleteBookmark(questionId, key.driver, key.subject, mode.bookmarkKind)
        return FavoriteResult(isFavorite = false)
    }

    suspend fun examHistory(key: PracticeKey): ExamHistoryResult {
        // Local scores are read first so they can be returned as they are when there is no session
        // or the remote load fails.
        val local = learningDao.getExamScores(key.driver, key.subject).map(ExamScoreEntity::toHistoryItem)
        sessionStore.current() ?: return ExamHistoryResult(local)
        return runCatching {
            val remote = api.examScores(key.subject, key.driver).requireData().requireBusinessSuccess()
                .data.orEmpty()
                .mapNotNull { item -> item.toHistoryItem(key) }
            // 服务器成绩与未同步的本机成绩合并，按分数、用时和考试时间去重。
            val pendingLocal = local.filterNot(ExamScoreItem::synced)
            // Only unsynced local scores join the server list. Rows are matched on score, elapsed
            // seconds and creation seconds, so a pending local 90, 600, 1000 equal to a server row
            // collapses into the server row, which comes first.
            val merged = (remote + pendingLocal)
                .distinctBy { listOf(it.score, it.elapsedSeconds, it.createdAtEpochSeconds) }
            ExamHistoryResult(merged)
        }.getOrElse { error ->
            ExamHistoryResult(local, "服务器成绩加载失败，当前显示本机记录：${error.visibleMessage()}")
        }
    }

    suspend fun scoreRank(key: PracticeKey): ScoreRankResult {
        // Rankings have no local fallback: request and business failures propagate.
        val payload = api.scoreRank(key.serverSubject).requireData().requireBusinessSuccess()
        // The list position is passed so rows without a member id or an id still get a distinct
        // id; rows whose score cannot be parsed are dropped.
        val items = payload.list.orEmpty().mapIndexedNotNull { index, item ->
            item.toRankItem(index)
        }
        // Only is_rank equal to 1 counts as ranked.
        return ScoreRankResult(items, payload.is_rank == 1)
    }

    suspend fun submitExam(
        key: PracticeKey,
        questions: Map<String, TheoryQuestion>,
        answers: Map<String, Set<String>>,
        total: Int,
        elapsedSeconds: Long,
    ): ExamSummary {
        // Empty selections count as unanswered. Answers whose id is not in questions count as
        // neither correct nor wrong, yet they are also not unanswered.
        val answeredEntries = answers.filterValues { selected -> selected.isNotEmpty() }
        var correct = 0
        var wrong = 0
        answeredEntries.forEach { (questionId, selected) ->
            val question = questions[questionId] ?: return@forEach
            // Each answered question goes through record in Exam mode, so each wrong answer also
            // creates an error bookmark and may send its own addError request.
            if (record(key.copy(mode = PracticeMode.Exam), question, selected).correct) correct += 1 else wrong += 1
        }
        // Example: total 100 with 90 non-empty answers gives 10 unanswered; the clamp keeps this
        // at 0 if answers hold more ids than total.
        val skipped = (total - answeredEntries.size).coerceAtLeast(0)
        // Example: 45 correct at 2 points each gives 90; 55 correct would give 110, which is
        // capped at 100.
        val score = (correct * key.pointsPerQuestion).coerceAtMost(EXAM_MAX_SCORE)
        val createdAtEpochSeconds = nowEpochMillis() / 1_000L
        val entity = ExamScoreEntity(
            subject = key.subject,
            driver = key.driver,
            score = score,
            total = total,
            correct = correct,
            wrong = wrong,
            unanswered = skipped,
            elapsedSeconds = elapsedSeconds,
            createdAtEpochSeconds = createdAtEpochSeconds,
            synced = false,
        )
        // 先保存本机成绩，再尝试上传服务器。
        val immutableResultId = learningDao.insertExamScore(entity)
        val session = sessionStore.current()
        if (session == null) {
            return ExamSummary(
                score = score,
                total = total,
                correct = correct,
                wrong = wrong,
                unanswered = skipped,
                elapsedSeconds = elapsedSeconds,
                uploaded = false,
                message = "未登录，成绩仅保存在本机",
            )
        }
        // Scores below MIN_RANKED_SCORE are already saved locally but are never uploaded.
        if (score < MIN_RANKED_SCORE) {
            return ExamSummary(
                score = score,
                total = total,
                correct = correct,
                wrong = wrong,
                unanswered = skipped,
                elapsedSeconds = elapsedSeconds,
                uploaded = false,
                message = "成绩低于 10 分，按原规则不上传",
            )
        }
        // The city comes from the stored user JSON; if it is missing, blank or unreadable, the
        // upload path ends and the score stays local.
        val cityId = session.userJson.cityId()
            ?: return ExamSummary(
                score = score,
                total = total,
                correct = correct,
                wrong = wrong,
                unanswered = skipped,
                elapsedSeconds = elapsedSeconds,
                uploaded = false,
                message = "用户城市信息缺失，成绩仅保存在本机",
            )
        // 上传失败时保留本机 synced=false 记录。
        val publishError = runCatching {
            api.submitExamScore(
                SubmitExamScoreRequest(score, key.serverSubject, elapsedSeconds, cityId),
            ).requireMutationSuccess()
            // Runs only after the upload succeeds and marks the inserted row, found by the id
            // insertExamScore returned, as synced. If this update throws, the result is also
            // reported as an upload failure.
            learningDao.updateExamScore(entity.copy(id = immutableResultId, synced = true))
        }.exceptionOrNull()
        if (publishError != null) {
            return ExamSummary(
                score = score,
                total = total,
                correct = correct,
                wrong = wrong,
                unanswered = skipped,
                elapsedSeconds = elapsedSeconds,
                uploaded = false,
                message = "成绩已保存在本机，服务器上传失败：${publishError.visibleMessage()}",
            )
        }
        return ExamSummary(
            score = score,
            total = total,
            correct = correct,
            wrong = wrong,
            unanswered = skipped,
            elapsedSeconds = elapsedSeconds,
            uploaded = true,
        )
    }

    suspend fun skillCategories(key: PracticeKey): List<TheoryCategory> {
        // Premium categories are requested first, so a failure there propagates before the free
        // request is made.
        val premium = premiumSkillCategories(key)
        // The free endpoint returns a single JSON object rather than an array; any other shape
        // yields no free entry. A free entry, when present, is listed before the premium ones.
        val free = api.bigCategories(FREE_SKILL_BIG_TYPE, key.subject, key.driver)
            .requireData().requireBusinessSuccess().data?.takeIf { it.isJsonObject }?.asJsonObject
            ?.toCategory(free = true)
        return listOfNotNull(free) + premium
    }

    suspend fun skillSubCategories(category: TheoryCategory): List<TheoryCategory> {
        // A free category needs no children request and is returned as its own only subcategory.
        if (category.free) return listOf(category)
        return api.subCategories(category.id).requireData().requireBusinessSuccess().data
            .asObjectList()
            .mapNotNull { it.toCategory(free = false) }
    }

    suspend fun vip500Catalog(key: PracticeKey): Vip500Catalog {
        // Two count requests and an area request run in sequence, and any failure propagates. A
        // count is 0 when data is not an object or has no num.
        val randomTotal = api.vipCategoryCount(key.driver, key.subject, VIP_500_RANDOM_CATEGORY_ID)
            .requireData().requireBusinessSuccess().data.pageCount()
        val sequentialTotal = api.vipCategoryCount(key.driver, key.subject, VIP_500_SEQUENTIAL_CATEGORY_ID)
            .requireData().requireBusinessSuccess().data.pageCount()
        val areas = api.bigCategories(VIP_500_AREA_PARENT_ID, key.subject, key.driver)
            .requireData().requireBusinessSuccess().data?.takeIf { it.isJsonObject }
            ?.asJsonObject?.entrySet().orEmpty()
            .map { (id, value) -> TheoryArea(id = id, name = value.asString) }
        return Vip500Catalog(randomTotal, sequentialTotal, areas)
    }

    suspend fun vipLearningProgress(key: PracticeKey): VipLearningProgress {
        // No requireBusinessSuccess step is applied to the overview payload.
        val payload = api.vipOverview(key.subject, key.driver).requireData()
        val categories = premiumSkillCategories(key)
        // Total skills is the number of distinct subcategory ids across all premium categories,
        // which costs one subcategory request per category.
        val children = categories.flatMap { category -> skillSubCategories(category) }
            .distinctBy { it.id }
        // Completed skills are the distinct string values found in any progress row, whatever
        // their keys.
        val learnedSkillIds = payload.vip_jq.orEmpty().mapNotNull { it.progressObject() }
            .flatMap { row -> row.entrySet().mapNotNull { (_, value) -> value.stringValue() } }
            .distinct()
        // Only the keys z1 to z5 with truthy values count, so completedVip500Sets is at most 5.
        val lessonResults = payload.vip_500.orEmpty().mapNotNull { it.progressObject() }
            .flatMap { row ->
                row.entrySet()
                    .filter { (key, value) -> key in VIP_500_PROGRESS_KEYS && value.isTruthy() }
                    .map { (key, _) -> key }
            }
            .toSet()
        return VipLearningProgress(
            completedSkills = learnedSkillIds.size.coerceAtMost(children.size),
            totalSkills = children.size,
            completedVip500Sets = lessonResults.size,
            passedExams = payload.fz?.coerceAtLeast(0) ?: 0,
            passedRarePapers = payload.mj?.coerceAtLeast(0) ?: 0,
        )
    }

    suspend fun recordSkillProgress(
        key: PracticeKey,
        sectionNumber: Int,
        lessonId: String,
    ): String? {
        // Invalid arguments fail with IllegalArgumentException before any network call.
        require(sectionNumber > 0) { "section number must be positive" }
        require(lessonId.isNotBlank()) { "lesson id must not be blank" }
        if (sessionStore.current() == null) return "未登录，技巧进度未同步"
        // Example: section 3 and lesson L7 submit a JSON object that maps s3 to L7.
        val sectionKey = "s$sectionNumber"
        val existing = api.vipProgress(VIP_SKILL_TYPE, key.serverSubject)
            .requireData().requireBusinessSuccess().jd.orEmpty()
            .mapNotNull { it.progressObject() }
        // A lesson counts as saved if its id appears as a value under any key in any row, so it is
        // not recorded again even under another section.
        val saved = existing.any { row -> row.entrySet().any { (_, value) -> value.stringValue() == lessonId } }
        if (saved) return null
        val submissionJson = JsonObject().apply { addProperty(sectionKey, lessonId) }.toString()
        api.recordVipProgress(VIP_SKILL_TYPE, submissionJson, key.serverSubject)
            .requireData().requireBusinessSuccess()
        return null
    }

    suspend fun syncVip500Completion(key: PracticeKey, questionIds: List<String>): String? {
        // Returns without effect for practice types outside the tracked set or for an empty id
        // list.
        if (key.apiPracticeType !in VIP_500_PRACTICE_TYPES || questionIds.isEmpty()) return null
        val records = records(key)
        // Completion requires a local record under this key's practice type for every id; whether
        // the answers were correct does not matter.
        if (!records.keys.containsAll(questionIds)) return null
        if (sessionStore.current() == null) return "精选题已完成，本次进度仅保存在本机"

        // Example: categoryId 3 gives the key z3; a row with a truthy z3 means the set is already
        // recorded and nothing is sent.
        val completionKey = "z${key.categoryId}"
        val existing = api.vipProgress(VIP_500_TYPE, key.serverSubject)
            .requireData().requireBusinessSuccess().jd.orEmpty()
            .mapNotNull { it.progressObject() }
        if (existing.any { row -> row[completionKey].isTruthy() }) return null

        val submissionJson = JsonObject().apply { addProperty(completionKey, true) }.toString()
        api.recordVipProgress(VIP_500_TYPE, submissionJson, key.serverSubject)
            .requireData().requireBusinessSuccess()
        return null
    }

    suspend fun isFavorite(key: PracticeKey, questionId: String): Boolean {
        // Favorite state is read only from the local bookmark table, never from the server.
        return learningDao.getBookmark(questionId, key.driver, key.subject, KIND_FAVORITE) != null
    }

    suspend fun toggleFavorite(key: PracticeKey, questionId: String): FavoriteResult {
        val existing = learningDao.getBookmark(questionId, key.driver, key.subject, KIND_FAVORITE)
        val session = sessionStore.current()
        if (existing == null) {
            // The bookmark is written before the server call, as pending when logged in, so the
            // favorite exists locally even if the upload fails.
            learningDao.saveBookmark(
                bookmark(key, questionId, KIND_FAVORITE, if (session == null) SYNC_LOCAL else SYNC_PENDING),
            )
            if (session == null) return FavoriteResult(isFavorite = true)
            val syncError = runCatching {
                api.addFavorite(FavoriteQuestionRequest(questionId, key.serverSubject)).requireMutationSuccess()
            }.exceptionOrNull()
            // After an upload failure the bookmark stays pending, and the result still reports the
            // question as a favorite.
            if (syncError != null) {
                return FavoriteResult(
                    isFavorite = true,
                    syncMessage = "收藏已保存到本机，服务器同步失败：${syncError.visibleMessage()}",
                )
            }
            learningDao.saveBookmark(bookmark(key, questionId, KIND_FAVORITE, SYNCED))
            return FavoriteResult(isFavorite = true)
        }

        // Unlike removeHistory, the sync state is not checked: with a session the server delete is
        // attempted, and a failure keeps the local favorite.
        if (session != null) {
            runCatching {
                api.removeFavorite(RemoveFavoriteRequest(questionId)).requireMutationSuccess()
            }.exceptionOrNull()?.let {
                return FavoriteResult(isFavorite = true, syncMessage = "服务器取消收藏失败：${it.visibleMessage()}")
            }
        }
        learningDao.deleteBookmark(questionId, key.driver, key.subject, KIND_FAVORITE)
        return FavoriteResult(isFavorite = false)
    }

    private fun bookmark(
        key: PracticeKey,
        questionId: String,
        kind: String,
        syncState: String,
    ): AnswerBookmarkEntity {
        // Each write stamps the current clock; callers write the row again with SYNCED after a
        // successful upload.
        return AnswerBookmarkEntity(
            questionId = questionId,
            driver = key.driver,
            subject = key.subject,
            kind = kind,
            syncState = syncState,
            updatedAtEpochMillis = nowEpochMillis(),
        )
    }

    private fun TheoryPayload.requireBusinessSuccess(): TheoryPayload {
        // Only status -1 counts as a business failure here and in the sibling checks below. The
        // server msg is used when it is not blank, otherwise a fixed fallback.
        if (status == -1) throw ApiException(-1, msg?.takeIf { it.isNotBlank() } ?: "题库请求失败")
        return this
    }

    private fun TheoryHistoryPayload.requireBusinessSuccess(): TheoryHistoryPayload {
        if (status == -1) throw ApiException(-1, msg?.takeIf { it.isNotBlank() } ?: "记录请求失败")
        return this
    }

    private fun ExamScoresPayload.requireBusinessSuccess(): ExamScoresPayload {
        if (status == -1) throw ApiException(-1, msg?.takeIf { it.isNotBlank() } ?: "成绩请求失败")
        return this
    }

    private fun ScoreRankPayload.requireBusinessSuccess(): ScoreRankPayload {
        if (status == -1) throw ApiException(-1, msg?.takeIf { it.isNotBlank() } ?: "排行榜请求失败")
        return this
    }

    private fun TheoryCatalogPayload.requireBusinessSuccess(): TheoryCatalogPayload {
        if (status == -1) throw ApiException(-1, msg?.takeIf { it.isNotBlank() } ?: "题库分类请求失败")
        return this
    }

    private fun VipProgressMutationPayload.requireBusinessSuccess(): VipProgressMutationPayload {
        // Stricter than the other checks: any status other than 1 fails.
        if (status != 1) throw ApiException(-1, msg?.takeIf { it.isNotBlank() } ?: "进度同步失败")
        return this
    }

    private fun VipProgressPayload.requireBusinessSuccess(): VipProgressPayload {
        if (status == -1) throw ApiException(-1, msg?.takeIf { it.isNotBlank() } ?: "进度加载失败")
        return this
    }

    private suspend fun premiumSkillCategories(key: PracticeKey): List<TheoryCategory> {
        // Shared by skillCategories and vipLearningProgress; array elements that are not objects,
        // and entries without a title, are dropped.
        return api.bigCategories(PREMIUM_SKILL_BIG_TYPE, key.subject, key.driver)
            .requireData().requireBusinessSuccess().data.asObjectList()
            .mapNotNull { it.toCategory(free = false) }
    }

    private fun ApiEnvelope<JsonElement>.requireMutationSuccess() {
        // After ensureSuccess yields the data, only an object whose status is -1 raises
        // ApiException with its msg or a fallback; other shapes and statuses pass.
        val data = ensureSuccess()
        val status = data?.takeIf { it.isJsonObject }?.asJsonObject?.get("status")?.asInt
        if (status == -1) {
            throw ApiException(
                -1,
                data?.asJsonObject?.get("msg")?.asString.orEmpty().ifBlank { "同步失败" },
            )
        }
    }

    private companion object {
        /**
         * Bookmark kinds and sync states are stored as plain strings; a bookmark moves from local
         * or pending to synced only after a successful server call.
         */
        const val KIND_FAVORITE = "favorite"
        const val KIND_ERROR = "error"
        const val SYNC_LOCAL = "local"
        const val SYNC_PENDING = "pending"
        const val SYNCED = "synced"
        const val VIP_SKILL_TYPE = 1
        private const val FREE_SKILL_BIG_TYPE = 4
        private const val PREMIUM_SKILL_BIG_TYPE = 2
        private const val VIP_500_AREA_PARENT_ID = 3
        const val VIP_500_TYPE = 2
        private const val VIP_500_RANDOM_CATEGORY_ID = 1
        private const val VIP_500_SEQUENTIAL_CATEGORY_ID = 0
        /**
         * Upper bound for the computed exam score.
         */
        private const val EXAM_MAX_SCORE = 100
        private const val MIN_RANKED_SCORE = 10
        /**
         * Produces z1 through z5 in order; vipLearningProgress counts only these keys.
         */
        val VIP_500_PROGRESS_KEYS = (1..5).mapTo(linkedSetOf()) { "z$it" }
        val VIP_500_PRACTICE_TYPES = setOf(5, 6, 9)
    }
}

private fun TheoryHistoryDto.toHistoryItem(): TheoryHistoryItem? {
    // The question id is lilun_id, falling back to id; if both are null or blank, the entry is
    // dropped.
    val questionId = lilun_id?.takeUnless { it.isBlank() }
        ?: id?.takeUnless { it.isBlank() }
        ?: return null
    // Type 1 maps to Judgment and 2 to Single; every other value, including null or non-numeric
    // text, maps to Multiple.
    val questionType = when (type?.toIntOrNull()) {
        1 -> QuestionType.Judgment
        2 -> QuestionType.Single
        else -> QuestionType.Multiple
    }
    return TheoryHistoryItem(
        questionId = questionId,
        title = title.orEmpty().ifBlank { "题目 $questionId" },
        type = questionType,
        errorCount = nums,
    )
}

/**
 * Unlike the server mapping, no errorCount is passed here.
 */
private fun TheoryQuestion.toHistoryItem(): TheoryHistoryItem = TheoryHistoryItem(
    questionId = id,
    title = text,
    type = type,
)

private fun ExamScoreEntity.toHistoryItem(): ExamScoreItem = ExamScoreItem(
    score = score,
    subject = subject,
    driver = driver,
    elapsedSeconds = elapsedSeconds,
    createdAtEpochSeconds = createdAtEpochSeconds,
    synced = synced,
)

private fun ExamScoreDto.toHistoryItem(fallback: PracticeKey): ExamScoreItem? {
    // Rows without a score are dropped. The last two characters of km give the subject only if
    // they are k1 or k4, and its first character gives the driver only if it is a, b, c or e;
    // otherwise the request key fills in, so ck1 yields driver c and subject k1.
    val score = scores ?: return null
    val value = km.orEmpty()
    return ExamScoreItem(
        score = score,
        subject = value.takeLast(2).takeIf { it == "k1" || it == "k4" } ?: fallback.subject,
        driver = value.take(1).takeIf { it in setOf("a", "b", "c", "e") } ?: fallback.driver,
        elapsedSeconds = span ?: 0L,
        createdAtEpochSeconds = created_at ?: 0L,
        synced = true,
    )
}

private fun ScoreRankDto.toRankItem(index: Int): ScoreRankItem? {
    // Scores arrive as text, and unparseable ones drop the row. When both ids are blank, the list
    // index builds a fallback id such as rank-4. The score is clamped to 0..100.
    val score = scores?.toIntOrNull() ?: return null
    val id = member_id?.takeUnless { it.isBlank() }
        ?: this.id?.takeUnless { it.isBlank() }
        ?: "rank-$index"
    return ScoreRankItem(
        id = id,
        nickname = nickname.orEmpty().ifBlank { "匿名学员" },
        avatarUrl = head_portrait.orEmpty(),
        elapsedSeconds = span?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L,
        score = score.coerceIn(0, 100),
    )
}

private fun String.cityId(): String? = runCatching {
    // A parse failure, a non-object root or a city that cannot be read as a string all yield null
    // instead of throwing.
    JsonParser.parseString(this).asJsonObject.get("city")?.asString?.takeIf(String::isNotBlank)
}.getOrNull()

private fun JsonElement?.asObjectList(): List<JsonObject> {
    if (this == null || !isJsonArray) return emptyList()
    return asJsonArray.mapNotNull { value -> value.takeIf(JsonElement::isJsonObject)?.asJsonObject }
}

private fun JsonObject.toCategory(free: Boolean): TheoryCategory? {
    // Entries without a non-blank title are skipped; a missing or blank id becomes the string 0.
    val title = get("title")?.asString?.takeIf(String::isNotBlank) ?: return null
    return TheoryCategory(
        id = get("id")?.asString?.takeIf(String::isNotBlank) ?: "0",
        title = title,
        videoUrl = get("tv")?.asString.orEmpty(),
        free = free,
    )
}

private fun JsonElement?.pageCount(): Int {
    if (this == null || !isJsonObject) return 0
    // Reads num from the object and clamps negatives to 0.
    return asJsonObject.get("num")?.asInt?.coerceAtLeast(0) ?: 0
}

/**
 * Returns null when json is absent, when a string layer fails to parse, or when the value after at
 * most two unwrapping passes is not an object; a third string layer is left unparsed and so also
 * yields null.
 */
fun VipProgressLogDto.progressObject(): JsonObject? {
    var value = json ?: return null
    // The payload may be JSON encoded as a string, possibly twice.
    repeat(2) {
        if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
            value = runCatching { JsonParser.parseString(value.asString) }.getOrNull() ?: return null
        }
    }
    return if (value.isJsonObject) value.asJsonObject else null
}

private fun JsonElement?.isTruthy(): Boolean =
    if (this == null || isJsonNull) false else runCatching { asBoolean }.getOrDefault(false)

private fun JsonElement?.stringValue(): String? =
    if (this == null || isJsonNull) null else runCatching { asString }.getOrNull()

private fun Throwable.visibleMessage(): String =
    message?.takeIf(String::isNotBlank) ?: "网络请求失败"
