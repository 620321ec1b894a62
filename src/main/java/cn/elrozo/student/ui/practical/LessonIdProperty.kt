/*
 * Maps a PracticalLesson to its id string as a reusable function object.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalLesson

private object LessonIdProperty : (PracticalLesson) -> String {
    override fun invoke(lesson: PracticalLesson): String = lesson.id
}
