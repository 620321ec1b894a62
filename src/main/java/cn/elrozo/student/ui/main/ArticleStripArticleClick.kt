/*
 * Wraps an article and a callback into a no-argument click action passing the article's id.
 */
package cn.elrozo.student.ui.main

import cn.elrozo.student.data.school.SchoolArticle

internal class ArticleStripArticleClick(
    private val onArticle: (String) -> Unit,
    private val article: SchoolArticle,
) : () -> Unit {
    override fun invoke() = onArticle(article.id)
}
