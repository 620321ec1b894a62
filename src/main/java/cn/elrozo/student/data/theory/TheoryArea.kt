package cn.elrozo.student.data.theory

/**
 * One VIP 500 area: the catalogue key as id and its display name.
 */
data class TheoryArea(
    val id: String,
    val name: String,
)
