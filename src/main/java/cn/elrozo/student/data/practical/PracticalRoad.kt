/*
 * Immutable road entry pairing a title with an image URL.
 */
package cn.elrozo.student.data.practical

data class PracticalRoad(
    val title: String,
    val imageUrl: String,
)
