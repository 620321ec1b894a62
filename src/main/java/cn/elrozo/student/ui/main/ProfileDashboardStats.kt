/*
 * Holds the counts and averages for the profile dashboard, with a shared zero instance for when no
 * figures are available.
 */
package cn.elrozo.student.ui.main

data class ProfileDashboardStats(
    val answeredCount: Int,
    val accuracyPercent: Double,
    val examAverage: Double,
    val examCount: Int,
    val errorCount: Int,
    val favoriteCount: Int,
) {
    companion object {
        /**
         * Every count is 0 and every average 0.0, so display code can use it in place of real
         * stats.
         */
        val Zero = ProfileDashboardStats(
            answeredCount = 0,
            accuracyPercent = 0.0,
            examAverage = 0.0,
            examCount = 0,
            errorCount = 0,
            favoriteCount = 0,
        )
    }
}
