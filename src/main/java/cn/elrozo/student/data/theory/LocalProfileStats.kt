/*
 * Carries profile totals for answered, errors and favorites, plus an accuracy percentage.
 */
package cn.elrozo.student.data.theory

data class LocalProfileStats(
    val answeredCount: Int,
    val accuracyPercent: Double,
    val errorCount: Int,
    val favoriteCount: Int
)
