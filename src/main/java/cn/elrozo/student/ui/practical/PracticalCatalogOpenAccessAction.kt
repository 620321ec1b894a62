/*
 * Click handler for a catalog item that reads the purchase gate state when clicked and passes it
 * to openContentAccess, along with login status and kind. It also passes callbacks for logging in,
 * for storing the unavailable message and for opening the article, and leaves the choice among
 * them to openContentAccess.
 */
package cn.elrozo.student.ui.practical

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.elrozo.student.data.practical.PracticalCatalogKind
import cn.elrozo.student.data.practical.PracticalItem
import cn.elrozo.student.ui.answer.PurchaseGateUiState

internal class PracticalCatalogOpenAccessAction(
    private val loggedIn: Boolean,
    private val kind: PracticalCatalogKind,
    private val onLogin: () -> Unit,
    private val gateState: State<PurchaseGateUiState>,
    private val accessMessageState: MutableState<String?>,
    private val onArticle: (String) -> Unit,
    private val item: PracticalItem,
) : () -> Unit {
    /**
     * gateState.value is read here rather than at construction, so a remembered instance still
     * sees gate updates made after it was built; loggedIn, by contrast, is fixed at construction.
     */
    override fun invoke() = openContentAccess(
        loggedIn = loggedIn,
        gateState = gateState.value,
        kind = kind,
        onLogin = onLogin,
        onAccessUnavailable = PracticalCatalogAccessUnavailableAction(kind, accessMessageState),
        onOpenContent = PracticalCatalogArticleAction(onArticle, item),
    )
}
