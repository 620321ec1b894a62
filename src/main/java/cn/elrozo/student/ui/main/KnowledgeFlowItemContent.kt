/*
 * Draws one KnowledgeFlow row of a lazy list as a card; clicking it opens the coach home route for
 * that item's coach.
 */
package cn.elrozo.student.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.elrozo.student.data.knowledge.KnowledgeFlow

private class KnowledgeFlowItemContent(private val items: List<@JvmSuppressWildcards KnowledgeFlow>, private val cdnBaseUrl: String, private val onOpenRoute: Function1<@ParameterName(name = "path") String, Unit>) {
    @Composable
    operator fun invoke(`$this$items`: LazyItemScope, index: Int) {
        val flow: KnowledgeFlow = items[index]
        // Keyed on flow and onOpenRoute, so the same click handler is reused across recompositions
        // until either one changes.
        val onClick = remember(flow, onOpenRoute) {
            object : Function0<Unit> {
                override operator fun invoke() {
                    // A blank coach id makes the click do nothing; an id of "42" opens
                    // pages/webview/coachHome?id=42.
                    if (!flow.coachId.isBlank()) {
                        onOpenRoute("pages/webview/coachHome?id=" + flow.coachId)
                    }
                }
            }
        }
        KnowledgeFlowCard(flow, cdnBaseUrl, onClick)
    }
}
