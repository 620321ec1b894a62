package cn.elrozo.student.data.theory

/**
 * Describes one practice category with its video link and free flag.
 */
data class TheoryCategory(
    val id: String,
    val title: String,
    val videoUrl: String,
    val free: Boolean,
)
