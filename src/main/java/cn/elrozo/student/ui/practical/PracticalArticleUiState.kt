/*
 * Article screen state: by default it is loading, with no article and no error message.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalArticle

data class PracticalArticleUiState(
    val isLoading: Boolean = true,
    val article: PracticalArticle? = null,
    val error: String? = null,
)
