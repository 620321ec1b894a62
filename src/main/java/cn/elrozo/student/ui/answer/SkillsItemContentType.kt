/*
 * Adapts a per-category content-type function into a lookup by position, for typing grid items.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.TheoryCategory

/** LazyVerticalGrid items 的 contentType：按下标取出条目后交给 contentType 计算 */
private class SkillsItemContentType(
    private val contentType: (TheoryCategory) -> Any?,
    private val items: List<TheoryCategory>,
) : (Int) -> Any? {
    /**
     * Throws if index falls outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
