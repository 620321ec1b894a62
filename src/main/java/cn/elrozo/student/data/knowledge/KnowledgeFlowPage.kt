/*
 * One page of flow entries together with its paging counts.
 */
package cn.elrozo.student.data.knowledge

data class KnowledgeFlowPage(
    val items: List<KnowledgeFlow>,
    val page: Int,
    val pageSize: Int,
    val total: Int,
) {
    /**
     * Computed at construction, e.g. page 3, size 10, total 25: 30 < 25, so false.
     */
    val hasNext: Boolean = page * pageSize < total
}
