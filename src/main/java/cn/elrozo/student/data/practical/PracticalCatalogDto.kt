/*
 * Holds the catalog as two nullable item lists whose prefixes match the PracticalCatalogKind wire
 * values "jj" and "jc".
 */
package cn.elrozo.student.data.practical

data class PracticalCatalogDto(
    val jj_lists: List<PracticalItemDto>? = null,
    val jc_lists: List<PracticalItemDto>? = null,
)
