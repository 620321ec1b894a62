/*
 * Renders one row of a lazy practical catalog, where items is already split into one inner list
 * per row. Each card in the row gets an equal weight of the width and a click handler that runs
 * the login and purchase gate before opening the article. Each handler is remembered per card, so
 * recomposition reuses it while its keys stay equal.
 */
package cn.elrozo.student.ui.practical

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.elrozo.student.data.practical.PracticalCatalogKind
import cn.elrozo.student.data.practical.PracticalItem
import cn.elrozo.student.ui.answer.PurchaseGateUiState

internal class PracticalCatalogRowContent(
    private val items: List<List<PracticalItem>>,
    private val mediaBaseUrl: String,
    private val loggedIn: Boolean,
    private val gateState: State<PurchaseGateUiState>,
    private val kind: PracticalCatalogKind,
    private val onLogin: () -> Unit,
    private val onArticle: (String) -> Unit,
    private val accessMessageState: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index is the lazy list item index, so items needs exactly one entry per row; an index
        // past the end throws.
        val row = items[index]
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { item ->
                PracticalItemCard(
                    practicalItem = item,
                    mediaBaseUrl = mediaBaseUrl,
                    modifier = Modifier.weight(1f),
                    onClick = remember(loggedIn, gateState, kind, onLogin, onArticle, item) {
                        // gateState is a remember key as a holder, not as its value, so gate
                        // changes do not rebuild the handler because it reads the value on click;
                        // accessMessageState is not a key, so the first captured holder is kept.
                        PracticalCatalogOpenAccessAction(
                            loggedIn = loggedIn,
                            gateState = gateState,
                            kind = kind,
                            onLogin = onLogin,
                            accessMessageState = accessMessageState,
                            onArticle = onArticle,
                            item = item,
                        )
                    },
                )
            }
            // A lone card keeps half the row width.
            if (row.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
