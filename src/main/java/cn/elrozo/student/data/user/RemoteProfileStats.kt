/*
 * Holds a profile's exam average, exam count, error count and favorite count, all non-null.
 */
package cn.elrozo.student.data.user

data class RemoteProfileStats(
    val examAverage: Double,
    val examCount: Int,
    val errorCount: Int,
    val favoriteCount: Int,
)
