/*
 * Shows one practical lesson, keyed by lesson, city, driver and field, by reading state from its
 * view model. While the state has no item, a header sits above a spinner, a purchase prompt or an
 * error panel with retry. Once an item is present, its content URL is checked against the H5 base
 * URL, and the outcome, success or failure, goes to a restricted web screen. The URL check is also
 * exposed as a standalone function.
 */
package cn.elrozo.student.ui.practical

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.practical.PracticalRepository
import cn.elrozo.student.data.purchase.PurchaseRepository
import cn.elrozo.student.ui.answer.ErrorPanel
import cn.elrozo.student.ui.answer.TheoryHeader
import cn.elrozo.student.ui.web.RestrictedWebScreen
import cn.elrozo.student.ui.web.validateSameOriginHttpsUrl

@Composable
fun PracticalContentScreen(
    practicalRepository: PracticalRepository,
    purchaseRepository: PurchaseRepository,
    lessonId: String,
    cityId: String,
    driver: String,
    fieldId: String,
    h5BaseUrl: String,
    onBack: () -> Unit,
    onBuy: () -> Unit
) {
    // All four ids go into the key, so opening another lesson creates its own view model instead
    // of reusing one built with old factory arguments.
    val viewModel: PracticalContentViewModel = viewModel(
        key = "practical-content-$lessonId-$cityId-$driver-$fieldId",
        factory = PracticalContentViewModel.factory(practicalRepository, purchaseRepository, lessonId, cityId, driver, fieldId)
    )
    val state by viewModel.state.collectAsState()
    val content = state.item
    if (content == null) {
        Column(modifier = Modifier.fillMaxSize()) {
            TheoryHeader(title = "科二课程", onBack = onBack)
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Order sets priority: loading hides a purchase prompt or error, and if no case
                // matches the box stays empty.
                when {
                    state.isLoading -> CircularProgressIndicator()
                    state.requiresPurchase -> Column(
                        modifier = Modifier.padding(32.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("当前课程尚未购买")
                        Button(onClick = onBuy) { Text("解锁科二权益") }
                    }
                    state.error != null -> ErrorPanel(state.error.orEmpty(), viewModel::retry)
                }
            }
        }
        // Returning early keeps the web screen from composing until content exists.
        return
    }
    // Validation reruns only when the URL or base changes, and runCatching hands a thrown failure
    // on as a failed Result.
    val validatedUrl = remember(content.contentUrl, h5BaseUrl) {
        runCatching { validatePracticalContentUrl(content.contentUrl, h5BaseUrl) }
    }
    RestrictedWebScreen(
        title = content.title.ifBlank { "科二课程" },
        result = validatedUrl,
        allowedBaseUrl = h5BaseUrl,
        onBack = onBack
    )
}

/**
 * Delegates to the shared same-origin HTTPS check, passing the lesson title text as its third
 * argument.
 */
fun validatePracticalContentUrl(contentUrl: String, h5BaseUrl: String): String =
    validateSameOriginHttpsUrl(contentUrl, h5BaseUrl, "科二课程")
