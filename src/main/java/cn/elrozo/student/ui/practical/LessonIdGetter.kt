/*
 * Function object mapping a practical lesson to its id string.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalLesson

private object LessonIdGetter : (PracticalLesson) -> String {
    override fun invoke(lesson: PracticalLesson): String = lesson.id
}
