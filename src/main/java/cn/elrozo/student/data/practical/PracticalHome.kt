/*
 * Immutable model of the practical home, holding item lists and a question count.
 */
package cn.elrozo.student.data.practical

/**
 * Only light and k2Lesson may be null; every list and questionCount must be present.
 */
data class PracticalHome(
    val questionCount: Int,
    val navigation: List<PracticalItem>,
    val projects: List<PracticalItem>,
    val basics: List<PracticalItem>,
    val fieldLessons: List<PracticalItem>,
    val light: PracticalItem?,
    val k2Lesson: PracticalItem?,
)
