package cn.elrozo.student.ui.main

import cn.elrozo.student.data.school.SchoolArticle

// Maps a list index to the key of the article at that index.
private class ArticleStripKey(
    private val key: (Any) -> Any,
    private val items: List<SchoolArticle>,
) : (Int) -> Any {
    /**
     * An index outside items throws, so indices must match this list.
     */
    override fun invoke(index: Int) = key(items[index])
}
