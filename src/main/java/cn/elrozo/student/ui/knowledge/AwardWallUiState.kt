/*
 * Immutable award wall screen state: loaded flows with page and total counts, starting in loading
 * with no items.
 */
package cn.elrozo.student.ui.knowledge

import cn.elrozo.student.data.knowledge.KnowledgeFlow

data class AwardWallUiState(
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val items: List<KnowledgeFlow> = emptyList(),
    val page: Int = 0,
    val total: Int = 0,
    val error: String? = null,
    val loadMoreError: String? = null,
) {
    /**
     * Computed once at construction; for example, 20 items of 45 gives true.
     */
    val hasNext: Boolean = items.size < total
}
