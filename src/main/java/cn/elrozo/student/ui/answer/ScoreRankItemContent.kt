/*
 * Composes one ranking row by list index, giving it the item, its 1-based rank and a list of
 * accepted asset base URLs.
 */
package cn.elrozo.student.ui.answer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.elrozo.student.data.theory.ScoreRankItem

internal class ScoreRankItemContent(
    private val items: List<ScoreRankItem>,
    private val cdnBaseUrl: String,
    private val mediaBaseUrl: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val acceptedAssetBaseUrls = listOf(
            cdnBaseUrl,
            mediaBaseUrl,
            "https://thirdwx.qlogo.cn/"
        )
        // Rank is the index plus one, so index 0 shows as rank 1.
        RankRow(
            index + 1,
            item,
            acceptedAssetBaseUrls
        )
    }
}
