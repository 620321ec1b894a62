/*
 * Records the opened lesson with SkillsViewModel, then routes it. A lesson without a video goes to
 * practice, and a video opens only when verifiedMediaUrl accepts it against allowedVideoBases.
 */
package cn.elrozo.student.ui.answer

import androidx.compose.runtime.MutableState

import cn.elrozo.student.data.theory.TheoryCategory
import cn.elrozo.student.ui.media.verifiedMediaUrl

internal class OpenLessonAction(
    private val skillsViewModel: SkillsViewModel,
    private val lesson: TheoryCategory,
    private val allowedVideoBases: List<String>,
    private val onPractice: (Int, String) -> Unit,
    private val videoError: MutableState<String?>,
    private val videoLesson: MutableState<TheoryCategory?>
) : () -> Unit {
    override fun invoke() {
        skillsViewModel.recordOpenedLesson(lesson)
        val verifiedUrl = verifiedMediaUrl(lesson.videoUrl, allowedVideoBases)
        when {
            // Checked first, so a blank URL always means practice: mode 1 for free lessons, 2
            // otherwise.
            lesson.videoUrl.isBlank() -> onPractice(if (lesson.free) 1 else 2, lesson.id)
            // A rejected URL sets an error and leaves videoLesson unchanged.
            verifiedUrl == null -> videoError.value = "视频地址无效，已阻止打开"
            else -> {
                videoError.value = null
                // The copy carries the verified URL rather than the raw one.
                videoLesson.value = lesson.copy(videoUrl = verifiedUrl)
            }
        }
    }
}
