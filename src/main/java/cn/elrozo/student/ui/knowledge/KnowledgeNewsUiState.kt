/*
 * Knowledge news screen state; it starts loading subject 1 with no items or error.
 */
package cn.elrozo.student.ui.knowledge

import cn.elrozo.student.data.knowledge.KnowledgeNews

data class KnowledgeNewsUiState(
    val subject: Int = 1,
    val isLoading: Boolean = true,
    val items: List<KnowledgeNews> = emptyList(),
    val error: String? = null,
)
