/*
 * Builds a list key for an index by passing the index and its item to the supplied key function.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.TheoryHistoryItem

private class HistoryItemKey(
    private val key: (Int, TheoryHistoryItem) -> Any,
    private val items: List<TheoryHistoryItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
