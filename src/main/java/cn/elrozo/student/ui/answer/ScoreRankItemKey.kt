/*
 * Turns a key function of index and item into an index-only key lookup over items.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.ScoreRankItem

internal class ScoreRankItemKey(
    private val key: (Int, ScoreRankItem) -> Any,
    private val items: List<ScoreRankItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
