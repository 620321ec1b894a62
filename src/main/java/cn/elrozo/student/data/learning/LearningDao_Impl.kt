/*
 * Reads and writes exam scores, answer progress, answer records and answer bookmarks in four
 * SQLite tables through Room, implementing LearningDao. Writes use adapter objects built once in
 * the init block: a plain insert and a plain update for exam scores, and insert-then-update
 * upserts for the other three tables. Every write runs on a writable connection inside a
 * transaction, and every one-shot read runs on a read-only connection without one. Reads prepare a
 * statement, bind the arguments in placeholder order, find columns by name, map each row to an
 * entity and close the statement in a finally block. The observe methods wrap the same kind of
 * query in a Flow that runs again whenever its table changes.
 */
package cn.elrozo.student.data.learning

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Only silences lint and unchecked-cast warnings at compile time; it has no effect at run time.
 */
@Suppress(
    "UNCHECKED_CAST", "ktlint:standard:max-line-length", "ktlint:standard:trailing-comma-on-call-site",
    "ktlint:standard:trailing-comma-on-declaration-site",
)
/**
 * Takes the database that every DAO method below runs against; the class keeps no other state, so
 * one instance can serve many callers as far as the shown code goes.
 */
public class LearningDao_Impl(
    __db: RoomDatabase,
) : LearningDao {
    /**
     * Passed to performSuspending or createFlow by every method, which pick a connection from it;
     * nothing here opens or closes connections directly.
     */
    private val db: RoomDatabase

    /**
     * Holds the INSERT text and its binding for exam_score; insertExamScore reuses it on each call
     * with the connection it is handed.
     */
    private val insertAdapterOfExamScoreEntity: EntityInsertAdapter<ExamScoreEntity>

    /**
     * Used only by updateExamScore; it rewrites a whole exam_score row chosen by its id.
     */
    private val updateAdapterOfExamScoreEntity: EntityDeleteOrUpdateAdapter<ExamScoreEntity>

    /**
     * Pairs an insert adapter with an update adapter so saveProgress can store a row without first
     * checking whether it exists.
     */
    private val upsertAdapterOfAnswerProgressEntity: EntityUpsertAdapter<AnswerProgressEntity>

    /**
     * Same insert-then-update pairing for answer_record, used by saveRecord.
     */
    private val upsertAdapterOfAnswerRecordEntity: EntityUpsertAdapter<AnswerRecordEntity>

    /**
     * Same insert-then-update pairing for answer_bookmark, used by saveBookmark.
     */
    private val upsertAdapterOfAnswerBookmarkEntity: EntityUpsertAdapter<AnswerBookmarkEntity>

    /**
     * Builds all five adapters once; each only carries SQL text and a bind function, so they hold
     * no per-call data between writes.
     */
    init {
        this.db = __db
        this.insertAdapterOfExamScoreEntity =
            object : EntityInsertAdapter<ExamScoreEntity>() {
                // nullif(?, 0) lets SQLite assign the id when the entity still has id 0
                protected override fun createQuery(): String =
                    "INSERT OR ABORT INTO `exam_score` (`id`,`driver`,`subject`,`score`,`total`,`correct`,`wrong`,`unanswered`,`elapsedSeconds`,`createdAtEpochSeconds`,`synced`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

                // Binds the entity in the same order as the column list in createQuery; reordering
                // one without the other would write values into the wrong columns.
                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: ExamScoreEntity,
                ) {
                    // Feeds the nullif placeholder. Example: an entity with id 0 becomes NULL and
                    // SQLite picks the next id, while id 12 is stored as 12 and, because of OR
                    // ABORT, a second insert with 12 fails with a constraint error instead of
                    // replacing the row.
                    statement.bindLong(1, entity.id)
                    statement.bindText(2, entity.driver)
                    statement.bindText(3, entity.subject)
                    // Int counters are widened to Long for binding; getExamScores narrows them
                    // back with toInt, so values written from an Int come back unchanged.
                    statement.bindLong(4, entity.score.toLong())
                    statement.bindLong(5, entity.total.toLong())
                    statement.bindLong(6, entity.correct.toLong())
                    statement.bindLong(7, entity.wrong.toLong())
                    statement.bindLong(8, entity.unanswered.toLong())
                    // Long fields are bound as they are, with no conversion.
                    statement.bindLong(9, entity.elapsedSeconds)
                    statement.bindLong(10, entity.createdAtEpochSeconds)
                    // SQLite has no boolean type, so synced is stored as 1 or 0; getExamScores
                    // turns any nonzero value back into true.
                    val _tmp: Int = if (entity.synced) 1 else 0
                    statement.bindLong(11, _tmp.toLong())
                }
            }
        this.updateAdapterOfExamScoreEntity =
            object : EntityDeleteOrUpdateAdapter<ExamScoreEntity>() {
                // Sets every column from the entity, id included, and matches the row by that same
                // id, so the id itself never changes; if no row has that id, nothing is updated
                // and no error is raised.
                protected override fun createQuery(): String =
                    "UPDATE OR ABORT `exam_score` SET `id` = ?,`driver` = ?,`subject` = ?,`score` = ?,`total` = ?,`correct` = ?,`wrong` = ?,`unanswered` = ?,`elapsedSeconds` = ?,`createdAtEpochSeconds` = ?,`synced` = ? WHERE `id` = ?"

                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: ExamScoreEntity,
                ) {
                    // Indices 1 to 11 fill the SET list in the order written in createQuery.
                    statement.bindLong(1, entity.id)
                    statement.bindText(2, entity.driver)
                    statement.bindText(3, entity.subject)
                    statement.bindLong(4, entity.score.toLong())
                    statement.bindLong(5, entity.total.toLong())
                    statement.bindLong(6, entity.correct.toLong())
                    statement.bindLong(7, entity.wrong.toLong())
                    statement.bindLong(8, entity.unanswered.toLong())
                    statement.bindLong(9, entity.elapsedSeconds)
                    statement.bindLong(10, entity.createdAtEpochSeconds)
                    val _tmp: Int = if (entity.synced) 1 else 0
                    statement.bindLong(11, _tmp.toLong())
                    // The twelfth placeholder is the WHERE id; binding the same id as index 1
                    // keeps the row's id unchanged.
                    statement.bindLong(12, entity.id)
                }
            }
        // Room's EntityUpsertAdapter runs the insert first and, when it fails on a unique or
        // primary key constraint, runs the update with the same entity. The insert therefore has
        // no OR clause, so the conflict reaches the adapter as an error it can react to.
        this.upsertAdapterOfAnswerProgressEntity =
            EntityUpsertAdapter<AnswerProgressEntity>(
                object : EntityInsertAdapter<AnswerProgressEntity>() {
                    // No id column here; the row is told apart only by the columns the update half
                    // matches on.
                    protected override fun createQuery(): String =
                        "INSERT INTO `answer_progress` (`driver`,`subject`,`practiceType`,`categoryId`,`position`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?)"

                    // Positions 1 to 6 follow the column list in the INSERT text.
                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: AnswerProgressEntity,
                    ) {
                        statement.bindText(1, entity.driver)
                        statement.bindText(2, entity.subject)
                        statement.bindText(3, entity.practiceType)
                        statement.bindText(4, entity.categoryId)
                        // position is widened from Int; observeProgress and getProgress narrow it
                        // back with toInt.
                        statement.bindLong(5, entity.position.toLong())
                        statement.bindLong(6, entity.updatedAtEpochMillis)
                    }
                },
                object : EntityDeleteOrUpdateAdapter<AnswerProgressEntity>() {
                    // The four WHERE columns are also in the SET list with the same values, so in
                    // practice only position and updatedAtEpochMillis change. Example: saving
                    // position 15 for an existing row with position 9 and the same driver,
                    // subject, practiceType and categoryId keeps that row and sets its position to
                    // 15.
                    protected override fun createQuery(): String =
                        "UPDATE `answer_progress` SET `driver` = ?,`subject` = ?,`practiceType` = ?,`categoryId` = ?,`position` = ?,`updatedAtEpochMillis` = ? WHERE `driver` = ? AND `subject` = ? AND `practiceType` = ? AND `categoryId` = ?"

                    // Indices 1 to 6 fill SET and 7 to 10 fill WHERE; both groups come from the
                    // same entity, so the update rewrites the row whose key caused the insert to
                    // collide.
                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: AnswerProgressEntity,
                    ) {
                        statement.bindText(1, entity.driver)
                        statement.bindText(2, entity.subject)
                        statement.bindText(3, entity.practiceType)
                        statement.bindText(4, entity.categoryId)
                        statement.bindLong(5, entity.position.toLong())
                        statement.bindLong(6, entity.updatedAtEpochMillis)
                        statement.bindText(7, entity.driver)
                        statement.bindText(8, entity.subject)
                        statement.bindText(9, entity.practiceType)
                        statement.bindText(10, entity.categoryId)
                    }
                },
            )
        // Upserts answer_record; when the insert collides, questionId, driver, subject and source
        // pick the row that is overwritten.
        this.upsertAdapterOfAnswerRecordEntity =
            EntityUpsertAdapter<AnswerRecordEntity>(
                object : EntityInsertAdapter<AnswerRecordEntity>() {
                    protected override fun createQuery(): String =
                        "INSERT INTO `answer_record` (`questionId`,`driver`,`subject`,`source`,`answer`,`correct`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?)"

                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: AnswerRecordEntity,
                    ) {
                        // Bind order matches the seven columns listed in the INSERT text.
                        statement.bindText(1, entity.questionId)
                        statement.bindText(2, entity.driver)
                        statement.bindText(3, entity.subject)
                        statement.bindText(4, entity.source)
                        statement.bindText(5, entity.answer)
                        // correct is stored as 1 or 0; the record readers turn any nonzero value
                        // back into true.
                        val _tmp: Int = if (entity.correct) 1 else 0
                        statement.bindLong(6, _tmp.toLong())
                        statement.bindLong(7, entity.updatedAtEpochMillis)
                    }
                },
                object : EntityDeleteOrUpdateAdapter<AnswerRecordEntity>() {
                    // Only answer, correct and updatedAtEpochMillis can really change, since the
                    // other four columns are set to the values they are matched on. Example:
                    // answering the same question again from the same source replaces the stored
                    // answer and timestamp instead of adding a second row.
                    protected override fun createQuery(): String =
                        "UPDATE `answer_record` SET `questionId` = ?,`driver` = ?,`subject` = ?,`source` = ?,`answer` = ?,`correct` = ?,`updatedAtEpochMillis` = ? WHERE `questionId` = ? AND `driver` = ? AND `subject` = ? AND `source` = ?"

                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: AnswerRecordEntity,
                    ) {
                        // 1 to 7 fill the SET list and 8 to 11 repeat the matching columns for the
                        // WHERE clause.
                        statement.bindText(1, entity.questionId)
                        statement.bindText(2, entity.driver)
                        statement.bindText(3, entity.subject)
                        statement.bindText(4, entity.source)
                        statement.bindText(5, entity.answer)
                        val _tmp: Int = if (entity.correct) 1 else 0
                        statement.bindLong(6, _tmp.toLong())
                        statement.bindLong(7, entity.updatedAtEpochMillis)
                        statement.bindText(8, entity.questionId)
                        statement.bindText(9, entity.driver)
                        statement.bindText(10, entity.subject)
                        statement.bindText(11, entity.source)
                    }
                },
            )
        // Upserts answer_bookmark; when the insert collides, questionId, driver, subject and kind
        // pick the row that is overwritten, so a different kind for the same question is handled
        // as a separate insert.
        this.upsertAdapterOfAnswerBookmarkEntity =
            EntityUpsertAdapter<AnswerBookmarkEntity>(
                object : EntityInsertAdapter<AnswerBookmarkEntity>() {
                    protected override fun createQuery(): String =
                        "INSERT INTO `answer_bookmark` (`questionId`,`driver`,`subject`,`kind`,`syncState`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?)"

                    // Bind order matches the six columns listed in the INSERT text.
                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: AnswerBookmarkEntity,
                    ) {
                        statement.bindText(1, entity.questionId)
                        statement.bindText(2, entity.driver)
                        statement.bindText(3, entity.subject)
                        statement.bindText(4, entity.kind)
                        // syncState is plain text, stored and read back unchanged.
                        statement.bindText(5, entity.syncState)
                        statement.bindLong(6, entity.updatedAtEpochMillis)
                    }
                },
                object : EntityDeleteOrUpdateAdapter<AnswerBookmarkEntity>() {
                    // In effect only syncState and updatedAtEpochMillis change on the update path.
                    protected override fun createQuery(): String =
                        "UPDATE `answer_bookmark` SET `questionId` = ?,`driver` = ?,`subject` = ?,`kind` = ?,`syncState` = ?,`updatedAtEpochMillis` = ? WHERE `questionId` = ? AND `driver` = ? AND `subject` = ? AND `kind` = ?"

                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: AnswerBookmarkEntity,
                    ) {
                        // 1 to 6 fill SET and 7 to 10 fill WHERE, in the order the query text
                        // lists them.
                        statement.bindText(1, entity.questionId)
                        statement.bindText(2, entity.driver)
                        statement.bindText(3, entity.subject)
                        statement.bindText(4, entity.kind)
                        statement.bindText(5, entity.syncState)
                        statement.bindLong(6, entity.updatedAtEpochMillis)
                        statement.bindText(7, entity.questionId)
                        statement.bindText(8, entity.driver)
                        statement.bindText(9, entity.subject)
                        statement.bindText(10, entity.kind)
                    }
                },
            )
    }

    /**
     * Room's performSuspending with isReadOnly false and inTransaction true runs the block on a
     * writable connection inside a transaction and suspends the caller until it finishes.
     * insertAndReturnId returns the new row's id, which for an entity with id 0 is the value
     * SQLite assigned, so callers need this return value to know the stored id.
     */
    override suspend fun insertExamScore(score: ExamScoreEntity): Long {
        return performSuspending(db, false, true) { _connection ->
            insertAdapterOfExamScoreEntity.insertAndReturnId(_connection, score)
        }
    }

    /**
     * The affected-row count from handle is dropped, so a score whose id is not in the table is
     * ignored without any signal to the caller.
     */
    override suspend fun updateExamScore(score: ExamScoreEntity) {
        performSuspending(db, false, true) { _connection ->
            updateAdapterOfExamScoreEntity.handle(_connection, score)
        }
    }

    /**
     * Stores progress whether or not a matching row exists; the upsert adapter picks insert or
     * update.
     */
    override suspend fun saveProgress(progress: AnswerProgressEntity) {
        performSuspending(db, false, true) { _connection ->
            upsertAdapterOfAnswerProgressEntity.upsert(_connection, progress)
        }
    }

    /**
     * Inserts the record or overwrites the one with the same questionId, driver, subject and
     * source, in one transaction.
     */
    override suspend fun saveRecord(record: AnswerRecordEntity) {
        performSuspending(db, false, true) { _connection ->
            upsertAdapterOfAnswerRecordEntity.upsert(_connection, record)
        }
    }

    /**
     * Inserts the bookmark or overwrites the one with the same questionId, driver, subject and
     * kind; deleteBookmark is the way to remove it.
     */
    override suspend fun saveBookmark(bookmark: AnswerBookmarkEntity) {
        performSuspending(db, false, true) { _connection ->
            upsertAdapterOfAnswerBookmarkEntity.upsert(_connection, bookmark)
        }
    }

    /**
     * Returns a Flow that runs the query when collected and again after writes to answer_progress,
     * emitting null while no row matches. Writes to the other tables do not rerun it.
     */
    override fun observeProgress(
        driver: String,
        subject: String,
        practiceType: String,
        categoryId: String,
    ): Flow<AnswerProgressEntity?> {
        // LIMIT 1 returns at most one row; if several rows matched, the query itself does not say
        // which one comes back.
        val _sql: String =
            "SELECT * FROM answer_progress\n           WHERE driver = ? AND subject = ?\n           AND practiceType = ? AND categoryId = ?\n           LIMIT 1"
        // false means the query runs outside a transaction; the table list decides which writes
        // make the Flow query again.
        return createFlow(
            db,
            false,
            arrayOf("answer_progress"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The finally block closes the statement even when binding, column lookup or reading
            // throws.
            try {
                // Argument indices are 1-based and follow the order of the ? marks in _sql.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, driver)
                _argIndex = 2
                _stmt.bindText(_argIndex, subject)
                _argIndex = 3
                _stmt.bindText(_argIndex, practiceType)
                _argIndex = 4
                _stmt.bindText(_argIndex, categoryId)
                // Columns are found by name in the SELECT * result, so the table's column order
                // does not matter; a missing column throws instead of reading the wrong one.
                val _columnIndexOfDriver: Int = getColumnIndexOrThrow(_stmt, "driver")
                val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
                val _columnIndexOfPracticeType: Int = getColumnIndexOrThrow(_stmt, "practiceType")
                val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
                val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
                val _columnIndexOfUpdatedAtEpochMillis: Int =
                    getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
                val _result: AnswerProgressEntity?
                if (_stmt.step()) {
                    val _tmpDriver: String
                    _tmpDriver = _stmt.getText(_columnIndexOfDriver)
                    val _tmpSubject: String
                    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
                    val _tmpPracticeType: String
                    _tmpPracticeType = _stmt.getText(_columnIndexOfPracticeType)
                    val _tmpCategoryId: String
                    _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
                    val _tmpPosition: Int
                    // Narrows the stored Long back to the Int that the save adapter widened.
                    _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _result =
                        AnswerProgressEntity(_tmpDriver,_tmpSubject,_tmpPracticeType,_tmpCategoryId,_tmpPosition,_tmpUpdatedAtEpochMillis)
                } else {
                    _result = null
                }
                // The try expression's value becomes the lambda's result; the finally block runs
                // afterwards but does not change it.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot form of observeProgress with the same SQL and mapping; it returns the current row
     * or null and does not watch for later changes.
     */
    override suspend fun getProgress(
        driver: String,
        subject: String,
        practiceType: String,
        categoryId: String,
    ): AnswerProgressEntity? {
        val _sql: String =
            "SELECT * FROM answer_progress\n           WHERE driver = ? AND subject = ?\n           AND practiceType = ? AND categoryId = ?\n           LIMIT 1"
        // isReadOnly true and inTransaction false run the query on a read-only connection without
        // opening a transaction.
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, driver)
                _argIndex = 2
                _stmt.bindText(_argIndex, subject)
                _argIndex = 3
                _stmt.bindText(_argIndex, practiceType)
                _argIndex = 4
                _stmt.bindText(_argIndex, categoryId)
                val _columnIndexOfDriver: Int = getColumnIndexOrThrow(_stmt, "driver")
                val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
                val _columnIndexOfPracticeType: Int = getColumnIndexOrThrow(_stmt, "practiceType")
                val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
                val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
                val _columnIndexOfUpdatedAtEpochMillis: Int =
                    getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
                val _result: AnswerProgressEntity?
                if (_stmt.step()) {
                    val _tmpDriver: String
                    _tmpDriver = _stmt.getText(_columnIndexOfDriver)
                    val _tmpSubject: String
                    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
                    val _tmpPracticeType: String
                    _tmpPracticeType = _stmt.getText(_columnIndexOfPracticeType)
                    val _tmpCategoryId: String
                    _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
                    val _tmpPosition: Int
                    _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _result =
                        AnswerProgressEntity(_tmpDriver,_tmpSubject,_tmpPracticeType,_tmpCategoryId,_tmpPosition,_tmpUpdatedAtEpochMillis)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns all records for a driver and subject, newest first, as a Flow that queries again
     * after any write to answer_record; no records gives an empty list rather than null.
     */
    override fun observeRecords(
        driver: String,
        subject: String,
    ): Flow<List<AnswerRecordEntity>> {
        // Example: timestamps 1000, 3000 and 2000 are emitted as 3000, 2000, 1000.
        val _sql: String =
            "SELECT * FROM answer_record\n           WHERE driver = ? AND subject = ?\n           ORDER BY updatedAtEpochMillis DESC"
        return createFlow(
            db,
            false,
            arrayOf("answer_record"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, driver)
                _argIndex = 2
                _stmt.bindText(_argIndex, subject)
                val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
                val _columnIndexOfDriver: Int = getColumnIndexOrThrow(_stmt, "driver")
                val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
                val _columnIndexOfCorrect: Int = getColumnIndexOrThrow(_stmt, "correct")
                val _columnIndexOfUpdatedAtEpochMillis: Int =
                    getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
                val _result: MutableList<AnswerRecordEntity> = mutableListOf()
                // Each step moves to the next row until none remain, and each row becomes a new
                // entity added in query order.
                while (_stmt.step()) {
                    val _item: AnswerRecordEntity
                    val _tmpQuestionId: String
                    _tmpQuestionId = _stmt.getText(_columnIndexOfQuestionId)
                    val _tmpDriver: String
                    _tmpDriver = _stmt.getText(_columnIndexOfDriver)
                    val _tmpSubject: String
                    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
                    val _tmpSource: String
                    _tmpSource = _stmt.getText(_columnIndexOfSource)
                    val _tmpAnswer: String
                    _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
                    val _tmpCorrect: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfCorrect).toInt()
                    // Any nonzero stored value maps to true, so the 1 and 0 written by the save
                    // adapters come back as true and false.
                    _tmpCorrect = _tmp != 0
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _item =
                        AnswerRecordEntity(_tmpQuestionId,_tmpDriver,_tmpSubject,_tmpSource,_tmpAnswer,_tmpCorrect,_tmpUpdatedAtEpochMillis)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up by the same four columns the record upsert matches on, so it finds the row a
     * saveRecord call with those values would overwrite, or null.
     */
    override suspend fun getRecord(
        questionId: String,
        driver: String,
        subject: String,
        source: String,
    ): AnswerRecordEntity? {
        val _sql: String =
            "SELECT * FROM answer_record\n           WHERE questionId = ? AND driver = ?\n           AND subject = ? AND source = ?\n           LIMIT 1"
        // Read-only connection with no transaction, like the other one-shot reads.
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, questionId)
                _argIndex = 2
                _stmt.bindText(_argIndex, driver)
                _argIndex = 3
                _stmt.bindText(_argIndex, subject)
                _argIndex = 4
                _stmt.bindText(_argIndex, source)
                val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
                val _columnIndexOfDriver: Int = getColumnIndexOrThrow(_stmt, "driver")
                val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
                val _columnIndexOfCorrect: Int = getColumnIndexOrThrow(_stmt, "correct")
                val _columnIndexOfUpdatedAtEpochMillis: Int =
                    getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
                val _result: AnswerRecordEntity?
                if (_stmt.step()) {
                    val _tmpQuestionId: String
                    _tmpQuestionId = _stmt.getText(_columnIndexOfQuestionId)
                    val _tmpDriver: String
                    _tmpDriver = _stmt.getText(_columnIndexOfDriver)
                    val _tmpSubject: String
                    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
                    val _tmpSource: String
                    _tmpSource = _stmt.getText(_columnIndexOfSource)
                    val _tmpAnswer: String
                    _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
                    val _tmpCorrect: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfCorrect).toInt()
                    _tmpCorrect = _tmp != 0
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _result =
                        AnswerRecordEntity(_tmpQuestionId,_tmpDriver,_tmpSubject,_tmpSource,_tmpAnswer,_tmpCorrect,_tmpUpdatedAtEpochMillis)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Unlike observeRecords, the SQL has no ORDER BY, so the list comes back in whatever order
     * SQLite produces.
     */
    override suspend fun getRecords(
        driver: String,
        subject: String,
    ): List<AnswerRecordEntity> {
        val _sql: String =
            "SELECT * FROM answer_record\n           WHERE driver = ? AND subject = ?"
        // Returns a snapshot; later writes do not update the returned list.
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, driver)
                _argIndex = 2
                _stmt.bindText(_argIndex, subject)
                val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
                val _columnIndexOfDriver: Int = getColumnIndexOrThrow(_stmt, "driver")
                val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
                val _columnIndexOfCorrect: Int = getColumnIndexOrThrow(_stmt, "correct")
                val _columnIndexOfUpdatedAtEpochMillis: Int =
                    getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
                // Stays empty when nothing matches, so callers get an empty list and never null.
                val _result: MutableList<AnswerRecordEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: AnswerRecordEntity
                    val _tmpQuestionId: String
                    _tmpQuestionId = _stmt.getText(_columnIndexOfQuestionId)
                    val _tmpDriver: String
                    _tmpDriver = _stmt.getText(_columnIndexOfDriver)
                    val _tmpSubject: String
                    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
                    val _tmpSource: String
                    _tmpSource = _stmt.getText(_columnIndexOfSource)
                    val _tmpAnswer: String
                    _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
                    val _tmpCorrect: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfCorrect).toInt()
                    _tmpCorrect = _tmp != 0
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _item =
                        AnswerRecordEntity(_tmpQuestionId,_tmpDriver,_tmpSubject,_tmpSource,_tmpAnswer,_tmpCorrect,_tmpUpdatedAtEpochMillis)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Filters by kind as well and sorts newest first; because the Flow watches answer_bookmark,
     * both saveBookmark and deleteBookmark make it emit a fresh list.
     */
    override fun observeBookmarks(
        driver: String,
        subject: String,
        kind: String,
    ): Flow<List<AnswerBookmarkEntity>> {
        // Same SQL as getBookmarks, so the one-shot and observed lists share one ordering.
        val _sql: String =
            "SELECT * FROM answer_bookmark\n           WHERE driver = ? AND subject = ? AND kind = ?\n           ORDER BY updatedAtEpochMillis DESC"
        return createFlow(
            db,
            false,
            arrayOf("answer_bookmark"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, driver)
                _argIndex = 2
                _stmt.bindText(_argIndex, subject)
                _argIndex = 3
                _stmt.bindText(_argIndex, kind)
                val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
                val _columnIndexOfDriver: Int = getColumnIndexOrThrow(_stmt, "driver")
                val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
                val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
                val _columnIndexOfUpdatedAtEpochMillis: Int =
                    getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
                val _result: MutableList<AnswerBookmarkEntity> = mutableListOf()
                // Reads every remaining row into the list; each row gets its own entity object.
                while (_stmt.step()) {
                    val _item: AnswerBookmarkEntity
                    val _tmpQuestionId: String
                    _tmpQuestionId = _stmt.getText(_columnIndexOfQuestionId)
                    val _tmpDriver: String
                    _tmpDriver = _stmt.getText(_columnIndexOfDriver)
                    val _tmpSubject: String
                    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpSyncState: String
                    _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _item =
                        AnswerBookmarkEntity(_tmpQuestionId,_tmpDriver,_tmpSubject,_tmpKind,_tmpSyncState,_tmpUpdatedAtEpochMillis)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Matches the four columns that the bookmark upsert and deleteBookmark use, returning that
     * bookmark or null.
     */
    override suspend fun getBookmark(
        questionId: String,
        driver: String,
        subject: String,
        kind: String,
    ): AnswerBookmarkEntity? {
        val _sql: String =
            "SELECT * FROM answer_bookmark\n           WHERE questionId = ? AND driver = ?\n           AND subject = ? AND kind = ?\n           LIMIT 1"
        // One-shot read on a read-only connection; it does not react to later changes.
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, questionId)
                _argIndex = 2
                _stmt.bindText(_argIndex, driver)
                _argIndex = 3
                _stmt.bindText(_argIndex, subject)
                _argIndex = 4
                _stmt.bindText(_argIndex, kind)
                val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
                val _columnIndexOfDriver: Int = getColumnIndexOrThrow(_stmt, "driver")
                val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
                val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
                val _columnIndexOfUpdatedAtEpochMillis: Int =
                    getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
                val _result: AnswerBookmarkEntity?
                if (_stmt.step()) {
                    val _tmpQuestionId: String
                    _tmpQuestionId = _stmt.getText(_columnIndexOfQuestionId)
                    val _tmpDriver: String
                    _tmpDriver = _stmt.getText(_columnIndexOfDriver)
                    val _tmpSubject: String
                    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpSyncState: String
                    _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _result =
                        AnswerBookmarkEntity(_tmpQuestionId,_tmpDriver,_tmpSubject,_tmpKind,_tmpSyncState,_tmpUpdatedAtEpochMillis)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot form of observeBookmarks with the same SQL, ordering and mapping.
     */
    override suspend fun getBookmarks(
        driver: String,
        subject: String,
        kind: String,
    ): List<AnswerBookmarkEntity> {
        val _sql: String =
            "SELECT * FROM answer_bookmark\n           WHERE driver = ? AND subject = ? AND kind = ?\n           ORDER BY updatedAtEpochMillis DESC"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, driver)
                _argIndex = 2
                _stmt.bindText(_argIndex, subject)
                _argIndex = 3
                _stmt.bindText(_argIndex, kind)
                val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
                val _columnIndexOfDriver: Int = getColumnIndexOrThrow(_stmt, "driver")
                val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
                val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
                val _columnIndexOfUpdatedAtEpochMillis: Int =
                    getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
                // Collects every matching bookmark; with no matches the empty list is returned.
                val _result: MutableList<AnswerBookmarkEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: AnswerBookmarkEntity
                    val _tmpQuestionId: String
                    _tmpQuestionId = _stmt.getText(_columnIndexOfQuestionId)
                    val _tmpDriver: String
                    _tmpDriver = _stmt.getText(_columnIndexOfDriver)
                    val _tmpSubject: String
                    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpSyncState: String
                    _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _item =
                        AnswerBookmarkEntity(_tmpQuestionId,_tmpDriver,_tmpSubject,_tmpKind,_tmpSyncState,_tmpUpdatedAtEpochMillis)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns all exam scores for a driver and subject as a snapshot, newest first.
     */
    override suspend fun getExamScores(
        driver: String,
        subject: String,
    ): List<ExamScoreEntity> {
        // id DESC breaks ties between scores with the same createdAtEpochSeconds. Example: ids 4
        // and 5 both created at second 1000 come back as 5 then 4, and both after any score from
        // second 1001.
        val _sql: String =
            "SELECT * FROM exam_score\n           WHERE driver = ? AND subject = ?\n           ORDER BY createdAtEpochSeconds DESC, id DESC"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, driver)
                _argIndex = 2
                _stmt.bindText(_argIndex, subject)
                // The id column is read here so the returned entities can be passed back to
                // updateExamScore, which matches rows by id.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfDriver: Int = getColumnIndexOrThrow(_stmt, "driver")
                val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
                val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
                val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
                val _columnIndexOfCorrect: Int = getColumnIndexOrThrow(_stmt, "correct")
                val _columnIndexOfWrong: Int = getColumnIndexOrThrow(_stmt, "wrong")
                val _columnIndexOfUnanswered: Int = getColumnIndexOrThrow(_stmt, "unanswered")
                val _columnIndexOfElapsedSeconds: Int = getColumnIndexOrThrow(_stmt, "elapsedSeconds")
                val _columnIndexOfCreatedAtEpochSeconds: Int =
                    getColumnIndexOrThrow(_stmt, "createdAtEpochSeconds")
                val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
                val _result: MutableList<ExamScoreEntity> = mutableListOf()
                // Each row becomes one ExamScoreEntity; Int fields are narrowed from the stored
                // Long values.
                while (_stmt.step()) {
                    val _item: ExamScoreEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpDriver: String
                    _tmpDriver = _stmt.getText(_columnIndexOfDriver)
                    val _tmpSubject: String
                    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
                    val _tmpScore: Int
                    _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
                    val _tmpTotal: Int
                    _tmpTotal = _stmt.getLong(_columnIndexOfTotal).toInt()
                    val _tmpCorrect: Int
                    _tmpCorrect = _stmt.getLong(_columnIndexOfCorrect).toInt()
                    val _tmpWrong: Int
                    _tmpWrong = _stmt.getLong(_columnIndexOfWrong).toInt()
                    val _tmpUnanswered: Int
                    _tmpUnanswered = _stmt.getLong(_columnIndexOfUnanswered).toInt()
                    val _tmpElapsedSeconds: Long
                    _tmpElapsedSeconds = _stmt.getLong(_columnIndexOfElapsedSeconds)
                    val _tmpCreatedAtEpochSeconds: Long
                    _tmpCreatedAtEpochSeconds = _stmt.getLong(_columnIndexOfCreatedAtEpochSeconds)
                    val _tmpSynced: Boolean
                    val _tmp: Int
                    // synced comes back true for any nonzero value, matching the 1 the insert and
                    // update adapters write for true.
                    _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
                    _tmpSynced = _tmp != 0
                    _item =
                        ExamScoreEntity(_tmpId,_tmpDriver,_tmpSubject,_tmpScore,_tmpTotal,_tmpCorrect,_tmpWrong,_tmpUnanswered,_tmpElapsedSeconds,_tmpCreatedAtEpochSeconds,_tmpSynced)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes the bookmark matching all four values inside a write transaction; if none matches,
     * nothing happens and no error is raised.
     */
    override suspend fun deleteBookmark(
        questionId: String,
        driver: String,
        subject: String,
        kind: String,
    ) {
        // Matches on the same four columns as getBookmark and the bookmark upsert, so this removes
        // exactly the row those would find or overwrite.
        val _sql: String =
            "DELETE FROM answer_bookmark\n           WHERE questionId = ? AND driver = ?\n           AND subject = ? AND kind = ?"
        // performSuspending gives back the block's result, here Unit, so returning it matches the
        // method's Unit return type.
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, questionId)
                _argIndex = 2
                _stmt.bindText(_argIndex, driver)
                _argIndex = 3
                _stmt.bindText(_argIndex, subject)
                _argIndex = 4
                _stmt.bindText(_argIndex, kind)
                // One step runs the DELETE; it returns no rows, so its result is not read.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Exposes the list of type converter classes the DAO needs.
     */
    public companion object {
        /**
         * Every field is bound with bindText or bindLong and read with getText or getLong,
         * booleans included, so no converter classes are required.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
