/*
 * Turns a per-item content-type function into an index lookup over the article list.
 */
package cn.elrozo.student.ui.main

import cn.elrozo.student.data.school.SchoolArticle

private class ArticleStripContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<SchoolArticle>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
