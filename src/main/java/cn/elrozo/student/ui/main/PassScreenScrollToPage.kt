/*
 * Animates a pager to a target page and suspends until the scroll ends or is cancelled.
 */
package cn.elrozo.student.ui.main

import androidx.compose.foundation.pager.PagerState

suspend fun passScreenScrollToPage(
    pagerState: PagerState,
    targetPage: Int,
) {
    pagerState.animateScrollToPage(targetPage)
}
