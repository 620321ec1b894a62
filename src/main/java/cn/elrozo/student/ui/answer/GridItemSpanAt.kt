/*
 * Turns a per-item span function into the index-based form that lazy grid spans take, passing the
 * span scope through unchanged.
 */
package cn.elrozo.student.ui.answer

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private fun GridItemSpanAt(
    span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    items: List<Any?>
): (LazyGridItemSpanScope, Int) -> GridItemSpan = { scope, index ->
    span(scope, items[index])
}
