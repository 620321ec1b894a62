/*
 * Extracts an article's id, for use as a per-article key.
 */
package cn.elrozo.student.ui.main

import cn.elrozo.student.data.school.SchoolArticle

private val ArticleStripIdGetter: (SchoolArticle) -> String = { it.id }
