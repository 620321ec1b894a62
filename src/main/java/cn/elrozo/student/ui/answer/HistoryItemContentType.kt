package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.TheoryHistoryItem

private class HistoryItemContentType(
    private val items: List<TheoryHistoryItem>,
) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Indexing still throws on an out-of-range index, like the key lookup.
        items[index]
        return null
    }
}
