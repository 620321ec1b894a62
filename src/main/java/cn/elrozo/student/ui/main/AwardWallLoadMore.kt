/*
 * Wraps the view model's loadMore call as a no-argument function value.
 */
package cn.elrozo.student.ui.main

import cn.elrozo.student.ui.knowledge.AwardWallViewModel

private class AwardWallLoadMore(private val receiver: AwardWallViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.loadMore()
    }
}
