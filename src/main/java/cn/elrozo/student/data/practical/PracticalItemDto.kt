/*
 * Raw item whose fields all default to null when absent.
 */
package cn.elrozo.student.data.practical

data class PracticalItemDto(
    val id: String? = null,
    val logo: String? = null,
    val title: String? = null,
    val url: String? = null,
)
