/*
 * Implements StudentDatabase for Room. It creates the four tables in a fresh database, checks
 * their layout after migrations, tracks changes to them and hands out one LearningDao. Room gets
 * the open delegate from createOpenDelegate. For an older file it calls onPreMigrate, then
 * migrations such as MIGRATION_1_2, then onValidateSchema, which compares each live table with the
 * expected columns. onOpen starts the tracker built by createInvalidationTracker, which is what
 * lets LearningDao's Flow queries re-emit. Table names repeat in createAllTables, dropAllTables,
 * validation, the tracker and clearAllTables, so a new table must be added to each.
 */
package cn.elrozo.student.data.learning

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
class StudentDatabase_Impl : StudentDatabase() {
  /**
   * Built on the first learningDao() call and reused afterwards. Kotlin's default lazy is
   * synchronized, so concurrent first calls still yield one instance.
   */
  private val _learningDao: Lazy<LearningDao> = lazy {
    LearningDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 must equal the @Database version. The first string is the identity hash that
    // createAllTables writes into room_master_table, and Room compares the stored value with it on
    // open.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "f02e6937f54d82ca8e3d7dc13474d099", "433b9cffda01b07353ae45bc6a2358c2") {
      // Runs for a new database file. The composite primary keys give the uniqueness that the
      // DAO's REPLACE inserts depend on, while exam_score gets an AUTOINCREMENT id instead.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `answer_progress` (`driver` TEXT NOT NULL, `subject` TEXT NOT NULL, `practiceType` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `position` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`driver`, `subject`, `practiceType`, `categoryId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `answer_record` (`questionId` TEXT NOT NULL, `driver` TEXT NOT NULL, `subject` TEXT NOT NULL, `source` TEXT NOT NULL, `answer` TEXT NOT NULL, `correct` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`questionId`, `driver`, `subject`, `source`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `answer_bookmark` (`questionId` TEXT NOT NULL, `driver` TEXT NOT NULL, `subject` TEXT NOT NULL, `kind` TEXT NOT NULL, `syncState` TEXT NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`questionId`, `driver`, `subject`, `kind`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `exam_score` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `driver` TEXT NOT NULL, `subject` TEXT NOT NULL, `score` INTEGER NOT NULL, `total` INTEGER NOT NULL, `correct` INTEGER NOT NULL, `wrong` INTEGER NOT NULL, `unanswered` INTEGER NOT NULL, `elapsedSeconds` INTEGER NOT NULL, `createdAtEpochSeconds` INTEGER NOT NULL, `synced` INTEGER NOT NULL)")
        // Row 42 holds the schema identity, and INSERT OR REPLACE keeps it a single row if this
        // runs again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f02e6937f54d82ca8e3d7dc13474d099')")
      }

      // Drops the four entity tables but leaves room_master_table, whose row createAllTables
      // overwrites afterwards.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `answer_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `answer_record`")
        connection.execSQL("DROP TABLE IF EXISTS `answer_bookmark`")
        connection.execSQL("DROP TABLE IF EXISTS `exam_score`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on this connection, so that the Flow queries in LearningDao re-emit
      // after writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before migrations and drops Room's full-text sync triggers. None of the four entities
      // here is a full-text table.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables one at a time in a fixed order. For each, it builds the expected
      // TableInfo, reads the live one and returns a failure naming the first mismatch, so later
      // tables go unchecked once one differs.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAnswerProgress: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, type, not-null, primary-key position and default. Positions 1
        // to 4 give the key order driver, subject, practiceType, categoryId, which matches the
        // PRIMARY KEY in createAllTables.
        _columnsAnswerProgress.put("driver", TableInfo.Column("driver", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerProgress.put("subject", TableInfo.Column("subject", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerProgress.put("practiceType", TableInfo.Column("practiceType", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerProgress.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 0 marks a column outside the primary key.
        _columnsAnswerProgress.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerProgress.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // These empty sets mean validation expects the table to have no foreign keys and no
        // indices.
        val _foreignKeysAnswerProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnswerProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAnswerProgress: TableInfo = TableInfo("answer_progress", _columnsAnswerProgress, _foreignKeysAnswerProgress, _indicesAnswerProgress)
        // Reads the table's actual columns, keys and indices through this connection.
        val _existingAnswerProgress: TableInfo = read(connection, "answer_progress")
        // A missing table makes this unequal, and so does any difference in a column, type,
        // not-null flag or key position.
        if (!_infoAnswerProgress.equals(_existingAnswerProgress)) {
          // The message lists the table, the entity class, and then the expected and found
          // layouts. Room raises it as the error for an invalid schema.
          return RoomOpenDelegate.ValidationResult(false, """
              |answer_progress(cn.elrozo.student.data.learning.AnswerProgressEntity).
              | Expected:
              |${_infoAnswerProgress}
              | Found:
              |${_existingAnswerProgress}
              """.trimMargin())
        }
        val _columnsAnswerRecord: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Key order questionId, driver, subject, source is the same set of four filters that
        // getRecord uses.
        _columnsAnswerRecord.put("questionId", TableInfo.Column("questionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("driver", TableInfo.Column("driver", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("subject", TableInfo.Column("subject", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("source", TableInfo.Column("source", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("answer", TableInfo.Column("answer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("correct", TableInfo.Column("correct", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecord.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnswerRecord: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnswerRecord: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAnswerRecord: TableInfo = TableInfo("answer_record", _columnsAnswerRecord, _foreignKeysAnswerRecord, _indicesAnswerRecord)
        val _existingAnswerRecord: TableInfo = read(connection, "answer_record")
        if (!_infoAnswerRecord.equals(_existingAnswerRecord)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |answer_record(cn.elrozo.student.data.learning.AnswerRecordEntity).
              | Expected:
              |${_infoAnswerRecord}
              | Found:
              |${_existingAnswerRecord}
              """.trimMargin())
        }
        val _columnsAnswerBookmark: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Key order questionId, driver, subject, kind mirrors the filters in getBookmark and
        // deleteBookmark.
        _columnsAnswerBookmark.put("questionId", TableInfo.Column("questionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerBookmark.put("driver", TableInfo.Column("driver", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerBookmark.put("subject", TableInfo.Column("subject", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerBookmark.put("kind", TableInfo.Column("kind", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerBookmark.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerBookmark.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnswerBookmark: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnswerBookmark: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAnswerBookmark: TableInfo = TableInfo("answer_bookmark", _columnsAnswerBookmark, _foreignKeysAnswerBookmark, _indicesAnswerBookmark)
        val _existingAnswerBookmark: TableInfo = read(connection, "answer_bookmark")
        if (!_infoAnswerBookmark.equals(_existingAnswerBookmark)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |answer_bookmark(cn.elrozo.student.data.learning.AnswerBookmarkEntity).
              | Expected:
              |${_infoAnswerBookmark}
              | Found:
              |${_existingAnswerBookmark}
              """.trimMargin())
        }
        val _columnsExamScore: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // id is the only key column. As an INTEGER PRIMARY KEY it is SQLite's row id, which is the
        // value insertExamScore returns.
        _columnsExamScore.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamScore.put("driver", TableInfo.Column("driver", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamScore.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamScore.put("score", TableInfo.Column("score", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamScore.put("total", TableInfo.Column("total", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamScore.put("correct", TableInfo.Column("correct", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamScore.put("wrong", TableInfo.Column("wrong", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamScore.put("unanswered", TableInfo.Column("unanswered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamScore.put("elapsedSeconds", TableInfo.Column("elapsedSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExamScore.put("createdAtEpochSeconds", TableInfo.Column("createdAtEpochSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The Boolean synced flag is stored as INTEGER, so a TEXT or nullable column here fails
        // validation.
        _columnsExamScore.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysExamScore: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesExamScore: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoExamScore: TableInfo = TableInfo("exam_score", _columnsExamScore, _foreignKeysExamScore, _indicesExamScore)
        val _existingExamScore: TableInfo = read(connection, "exam_score")
        if (!_infoExamScore.equals(_existingExamScore)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |exam_score(cn.elrozo.student.data.learning.ExamScoreEntity).
              | Expected:
              |${_infoExamScore}
              | Found:
              |${_existingExamScore}
              """.trimMargin())
        }
        // Reached only when all four tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no full-text shadow tables or views, so both maps stay empty. Only writes to these
    // four tables can make Flow queries re-emit.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "answer_progress", "answer_record", "answer_bookmark", "exam_score")
  }

  public override fun clearAllTables() {
    // Deletes all rows from the four tables but keeps the tables and room_master_table. The false
    // argument tells Room there are no foreign keys to defer.
    super.performClear(false, "answer_progress", "answer_record", "answer_bookmark", "exam_score")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Room checks that each converter class that LearningDao_Impl reports here was supplied to the
    // builder.
    _typeConvertersMap.put(LearningDao::class, LearningDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the map Room passes to createAutoMigrations has
   * nothing to match.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun
      createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // No auto-migrations exist, so every version change goes through manual migrations such as
    // MIGRATION_1_2.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built instance on every call.
   */
  public override fun learningDao(): LearningDao = _learningDao.value
}
