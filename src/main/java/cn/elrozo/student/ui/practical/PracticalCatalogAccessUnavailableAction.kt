/*
 * Writes the message that accessUnavailableMessage builds for the catalog kind into shared state,
 * where an observing composable can show it.
 */
package cn.elrozo.student.ui.practical

import androidx.compose.runtime.MutableState
import cn.elrozo.student.data.practical.PracticalCatalogKind

internal class PracticalCatalogAccessUnavailableAction(
    private val kind: PracticalCatalogKind,
    private val accessMessageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        accessMessageState.value = accessUnavailableMessage(kind)
    }
}
