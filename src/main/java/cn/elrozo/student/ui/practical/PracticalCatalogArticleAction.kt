/*
 * Click callback that opens an article by passing the captured item's id to onArticle.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalItem

internal class PracticalCatalogArticleAction(
    private val onArticle: (String) -> Unit,
    private val item: PracticalItem,
) : () -> Unit {
    override fun invoke() = onArticle(item.id)
}
