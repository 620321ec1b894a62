package cn.elrozo.student.ui.practical

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.practical.PracticalCatalogKind
import cn.elrozo.student.data.practical.PracticalItem
import cn.elrozo.student.data.practical.PracticalRepository
import cn.elrozo.student.data.purchase.PurchaseRepository
import cn.elrozo.student.ui.answer.ErrorPanel
import cn.elrozo.student.ui.answer.PurchaseGateUiState
import cn.elrozo.student.ui.answer.PurchaseGateViewModel
import cn.elrozo.student.ui.answer.TheoryHeader
import cn.elrozo.student.ui.answer.VipAccessNotice
import cn.elrozo.student.ui.media.verifiedMediaUrl
import cn.elrozo.student.ui.theme.pageBackground
import cn.elrozo.student.ui.theme.textSecondary
import coil.compose.AsyncImage

@Composable
fun PracticalCatalogScreen(
    practicalRepository: PracticalRepository,
    purchaseRepository: PurchaseRepository,
    subject: String,
    kind: PracticalCatalogKind,
    mediaBaseUrl: String,
    isLoggedIn: Boolean,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onOpenArticle: (String) -> Unit,
) {
    // The keys tie each ViewModel to its arguments, so another catalogue or a login change gets a
    // fresh one instead of the instance built with the old arguments.
    val model: PracticalCatalogViewModel = viewModel(
        key = "practical-catalog-$subject-${kind.wireValue}",
        factory = PracticalCatalogViewModel.factory(practicalRepository, subject, kind),
    )
    val gateViewModel: PurchaseGateViewModel = viewModel(
        key = "practical-catalog-gate-$subject-$isLoggedIn",
        factory = PurchaseGateViewModel.factory(purchaseRepository, subject, isLoggedIn),
    )
    val state by model.state.collectAsState()
    // Kept as a State: the row actions read its value when tapped.
    val gateState = gateViewModel.state.collectAsState()
    // Null means no message dialog.
    val accessMessage = remember { mutableStateOf<String?>(null) }
    BackHandler(onBack = onBack)
    // Runs again when the login flips, so the gate is re-read right after a login.
    LaunchedEffect(isLoggedIn) {
        gateViewModel.refresh()
    }
    // Two cards per row.
    val rows = remember(state.items) { state.items.chunked(2) }

    Column(Modifier.fillMaxSize().background(pageBackground).statusBarsPadding()) {
        TheoryHeader(catalogTitle(kind), onBack)
        when {
            state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            state.error != null -> ErrorPanel(state.error.orEmpty(), model::retry)
            rows.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无课程内容", color = textSecondary)
            }
            else -> {
                val rowContent = PracticalCatalogRowContent(
                    items = rows,
                    mediaBaseUrl = mediaBaseUrl,
                    loggedIn = isLoggedIn,
                    gateState = gateState,
                    kind = kind,
                    onLogin = onLogin,
                    onArticle = onOpenArticle,
                    accessMessageState = accessMessage,
                )
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A failed check keeps every item locked; the notice offers the retry.
                    if (isLoggedIn && gateState.value.error != null) {
                        item { VipAccessNotice(gateState.value, isLoggedIn, PracticalCatalogRefreshAction(gateViewModel)) }
                    }
                    // Item ids must be unique, as each row is keyed by its first item.
                    items(rows.size, key = { rows[it].first().id }) { index ->
                        with(rowContent) { Content(index) }
                    }
                }
            }
        }
    }
    accessMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { accessMessage.value = null },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { accessMessage.value = null }) { Text("知道了") }
            },
        )
    }
}

@Composable
internal fun PracticalItemCard(
    practicalItem: PracticalItem,
    mediaBaseUrl: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Card(modifier.clickable(onClick = onClick), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        AsyncImage(
            model = verifiedMediaUrl(practicalItem.imageUrl, listOf(mediaBaseUrl)),
            contentDescription = practicalItem.title,
            modifier = Modifier.fillMaxWidth().height(96.dp).background(Color.LightGray),
            contentScale = ContentScale.Crop,
        )
        Text(
            practicalItem.title,
            modifier = Modifier.padding(10.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
        )
    }
}

/**
 * Login comes first, so a logged-out user goes to login whatever the gate says. While the gate is
 * loading or has failed, nothing opens; with the subject's VIP the item opens, otherwise the
 * unavailable message is shown. Both kinds of catalogue are gated the same way.
 */
internal fun openContentAccess(
    loggedIn: Boolean,
    gateState: PurchaseGateUiState,
    kind: PracticalCatalogKind,
    onLogin: () -> Unit,
    onAccessUnavailable: () -> Unit,
    onOpenContent: () -> Unit,
) {
    when {
        !loggedIn -> onLogin()
        gateState.isLoading || gateState.error != null -> Unit
        gateState.hasVip -> onOpenContent()
        else -> onAccessUnavailable()
    }
}

internal fun accessUnavailableMessage(kind: PracticalCatalogKind): String = "开通VIP后可查看全部${catalogTitle(kind)}"

private fun catalogTitle(kind: PracticalCatalogKind): String = when (kind) {
    PracticalCatalogKind.Project -> "项目精讲"
    PracticalCatalogKind.Basic -> "基础操作精讲"
}
