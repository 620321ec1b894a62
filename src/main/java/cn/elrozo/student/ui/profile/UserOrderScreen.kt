package cn.elrozo.student.ui.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.user.UserOrder
import cn.elrozo.student.data.user.UserRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.theme.pageBackground
import cn.elrozo.student.ui.theme.textSecondary
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Lists the user's orders a page at a time. A tap hands the order to onOrderClick, which decides
 * where it leads.
 */
@Composable
fun UserOrderScreen(
    repository: UserRepository,
    onBack: () -> Unit,
    onOrderClick: (UserOrder) -> Unit,
) {
    val viewModel: UserOrderViewModel = viewModel(factory = UserOrderViewModel.factory(repository))
    val state by viewModel.state.collectAsState()
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().background(pageBackground).navigationBarsPadding()) {
        UniNavigationBar(title = "我的订单", onBack = onBack)
        when {
            // The spinner fills the page only on a first load; a page change keeps the shown
            // orders on screen.
            state.isLoading && state.orders.isEmpty() -> Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator() }
            state.error != null && state.orders.isEmpty() -> OrderError(state.error.orEmpty(), viewModel::retry, Modifier.weight(1f).fillMaxWidth())
            state.orders.isEmpty() -> Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("暂无订单", color = textSecondary, fontSize = 15.sp)
            }
            else -> LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A failed page change keeps the last page and shows the error above it.
                if (state.error != null) {
                    item { OrderError(state.error.orEmpty(), viewModel::retry, Modifier.fillMaxWidth()) }
                }
                items(state.orders) { order ->
                    OrderCard(order = order, onClick = { onOrderClick(order) })
                }
            }
        }
        if (state.pageCount > 1) {
            Row(
                modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = viewModel::previous, enabled = state.hasPrevious && !state.isLoading) { Text("上一页") }
                Text("${state.page}/${state.pageCount}", color = textSecondary, fontSize = 14.sp)
                TextButton(onClick = viewModel::next, enabled = state.hasNext && !state.isLoading) { Text("下一页") }
            }
        }
    }
}

@Composable
private fun OrderCard(order: UserOrder, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = order.imageUrl,
            contentDescription = order.title,
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.size(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(order.title, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 2)
            // A time the server did not send is left out rather than shown as a wrong date.
            order.paidAtEpochSeconds?.let {
                Spacer(Modifier.height(6.dp))
                Text("购买时间：${formatOrderTime(it)}", color = textSecondary, fontSize = 13.sp)
            }
            order.expiresAtEpochSeconds?.let {
                Spacer(Modifier.height(4.dp))
                Text("有效期至：${formatOrderTime(it)}", color = textSecondary, fontSize = 13.sp)
            }
        }
        Text("›", color = textSecondary, fontSize = 22.sp)
    }
}

@Composable
private fun OrderError(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier.padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = Color(0xFFD93025))
        Button(onClick = onRetry, modifier = Modifier.padding(top = 14.dp)) { Text("重试") }
    }
}

private val ORDER_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

private fun formatOrderTime(epochSeconds: Long): String =
    ORDER_TIME_FORMATTER.format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()))
