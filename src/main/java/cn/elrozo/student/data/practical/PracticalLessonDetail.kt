/*
 * Holds one lesson's details with non-null id, title, video URL and two lists.
 */
package cn.elrozo.student.data.practical

data class PracticalLessonDetail(
    val id: String,
    val title: String,
    val videoUrl: String,
    val collection: List<PracticalLesson>,
    val roads: List<PracticalRoad>,
)
