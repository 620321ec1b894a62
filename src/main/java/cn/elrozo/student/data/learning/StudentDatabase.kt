/*
 * Declares the Room database of four learning tables at schema version 2. It also supplies the
 * manual step that upgrades version 1 files to that version.
 */
package cn.elrozo.student.data.learning

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        AnswerProgressEntity::class,
        AnswerRecordEntity::class,
        AnswerBookmarkEntity::class,
        ExamScoreEntity::class,
    ],
    version = 2,
    exportSchema = true,
)
abstract class StudentDatabase : RoomDatabase() {
    abstract fun learningDao(): LearningDao

    companion object {
        /**
         * Only adds exam_score and leaves the other three tables as they were. Room runs it only
         * if it is passed to the database builder.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Columns, types and NOT NULL flags must match the exam_score check in
                // onValidateSchema, or opening an upgraded file fails.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS `exam_score` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `driver` TEXT NOT NULL,
                        `subject` TEXT NOT NULL,
                        `score` INTEGER NOT NULL,
                        `total` INTEGER NOT NULL,
                        `correct` INTEGER NOT NULL,
                        `wrong` INTEGER NOT NULL,
                        `unanswered` INTEGER NOT NULL,
                        `elapsedSeconds` INTEGER NOT NULL,
                        `createdAtEpochSeconds` INTEGER NOT NULL,
                        `synced` INTEGER NOT NULL
                    )""",
                )
            }
        }
    }
}
