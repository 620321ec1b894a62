/*
 * Draws one KnowledgeNews row of a lazy list as a card, using both base URLs; clicking it passes
 * that article's id to onArticle.
 */
package cn.elrozo.student.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.elrozo.student.data.knowledge.KnowledgeNews

private class KnowledgeNewsItemContent(private val items: List<@JvmSuppressWildcards KnowledgeNews>, private val cdnBaseUrl: String, private val mediaBaseUrl: String, private val onArticle: Function1<@ParameterName(name = "articleId") String, Unit>) {
    @Composable
    operator fun invoke(`$this$items`: LazyItemScope, index: Int) {
        val news: KnowledgeNews = items[index]
        // Keyed on onArticle and news, so the same handler instance is reused across
        // recompositions until either key changes.
        val onClick = remember(onArticle, news) {
            object : Function0<Unit> {
                override operator fun invoke() {
                    onArticle(news.id)
                }
            }
        }
        KnowledgeNewsCard(news, cdnBaseUrl, mediaBaseUrl, onClick)
    }
}
