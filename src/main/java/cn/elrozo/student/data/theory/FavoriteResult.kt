/*
 * Reports favorite state with an optional sync message that defaults to null.
 */
package cn.elrozo.student.data.theory

data class FavoriteResult(
    val isFavorite: Boolean,
    val syncMessage: String? = null,
)
