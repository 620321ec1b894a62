/*
 * Shows the outcome of a payment identified by a trade number. It gets a view model scoped to that
 * number and collects its state. It then renders a loading spinner, an error message with a retry
 * button, or the payment details. Back press, the navigation bar and the done button all call
 * onDone, and a pending payment also offers a retry of the query.
 */
package cn.elrozo.student.ui.payment

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.payment.PaymentRepository
import cn.elrozo.student.data.payment.PaymentState
import cn.elrozo.student.ui.components.UniNavigationBar

@Composable
fun PaymentStatusScreen(
    repository: PaymentRepository,
    tradeNumber: String,
    onDone: () -> Unit
) {
    // The key includes the trade number so each trade number gets its own view model; the factory
    // only runs when no view model exists for that key, so a shared key would reuse the first
    // payment's data.
    val viewModel: PaymentStatusViewModel = viewModel(
        key = "payment-status-$tradeNumber",
        factory = PaymentStatusViewModel.factory(repository, tradeNumber)
    )
    // Each new state emission triggers recomposition of the body below.
    val state by viewModel.state.collectAsState()
    BackHandler(onBack = onDone)

    Column(Modifier.fillMaxSize()) {
        UniNavigationBar(onDone, "支付结果")
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val status = state.status
            // Branch order sets priority: loading wins over error, and error over status; when
            // none holds, the area stays empty.
            when {
                state.isLoading -> CircularProgressIndicator()
                state.error != null -> {
                    // The delegated state cannot be smart-cast, so orEmpty supplies a non-null
                    // string.
                    Text(state.error.orEmpty())
                    Button(onClick = viewModel::retry, Modifier.padding(top = 16.dp)) { Text("重试") }
                }
                status != null -> {
                    // This when has no else branch, so a new PaymentState value will not compile
                    // until it gets a title here.
                    val title = when (status.state) {
                        PaymentState.Success -> "支付成功"
                        PaymentState.Pending -> "支付确认中"
                        PaymentState.Failed -> "支付失败"
                    }
                    Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("示例商户", Modifier.padding(top = 28.dp))
                    Text("￥${status.totalFee}", Modifier.padding(vertical = 14.dp), fontSize = 32.sp)
                    StatusRow("交易时间", status.createdAtDisplay)
                    StatusRow("交易单号", status.orderNumber)
                    if (status.state == PaymentState.Pending) {
                        Button(onClick = viewModel::retry, Modifier.fillMaxWidth().padding(top = 24.dp)) { Text("重试查询") }
                    }
                    // With the retry button above it, the gap shrinks from 34.dp to 12.dp.
                    Button(onClick = onDone, Modifier.fillMaxWidth().padding(top = if (status.state == PaymentState.Pending) 12.dp else 34.dp)) { Text("完成") }
                }
            }
        }
    }
}

@Composable private fun StatusRow(title: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The weight gives the label all leftover width, so the value sits at the right edge at
        // its natural width.
        Text(title, Modifier.weight(1f))
        Text(value)
    }
}
