/*
 * Shows the article at one index of a lazy list as a 74 dp wide chip, whose click reports that
 * article's id.
 */
package cn.elrozo.student.ui.main

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.elrozo.student.data.school.SchoolArticle

@Composable
private fun LazyItemScope.ArticleStripItem(
    index: Int,
    items: List<SchoolArticle>,
    imageBases: List<String>,
    onArticle: (String) -> Unit,
) {
    val article = items[index]
    ArticleChip(
        article,
        imageBases,
        Modifier.width(74.dp),
        remember(onArticle, article) { ArticleStripArticleClick(onArticle, article) },
    )
}
