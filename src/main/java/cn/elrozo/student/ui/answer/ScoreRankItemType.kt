package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.ScoreRankItem

/**
 * Content type for each row. The index must lie within items.
 */
internal class ScoreRankItemType(
    private val items: List<ScoreRankItem>
) : (Int) -> Any? {
    // All rows share one content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
