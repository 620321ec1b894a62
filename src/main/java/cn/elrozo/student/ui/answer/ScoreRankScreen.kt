/*
 * Shows a score leaderboard for one practice key. A ViewModel tied to that key supplies a state,
 * and the screen shows it as a spinner, as an error with a retry button, or as a banner with a
 * scrolling list laid over it. The list starts with a challenge card when the current user is not
 * ranked. A column header follows, then one row per item ranked by its position, then an end
 * marker. Each row holds a medal or number badge, an avatar loaded through verifiedMediaUrl, the
 * nickname, a formatted duration and the score.
 */
package cn.elrozo.student.ui.answer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.R
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.ScoreRankItem
import cn.elrozo.student.data.theory.TheoryRepository
import cn.elrozo.student.ui.media.verifiedMediaUrl
import cn.elrozo.student.ui.theme.brandBlue
import cn.elrozo.student.ui.theme.textSecondary
import coil.compose.AsyncImage

@Composable
fun ScoreRankScreen(
    repository: TheoryRepository,
    practiceKey: PracticeKey,
    cdnBaseUrl: String,
    mediaBaseUrl: String,
    onBack: () -> Unit,
    onChallenge: () -> Unit
) {
    // The key includes driver and subject so each practice key gets its own ViewModel in the
    // store. With a fixed key, opening the screen for another key would reuse the instance that
    // the first factory built.
    val viewModel: ScoreRankViewModel = viewModel(
        key = "score-rank-${practiceKey.driver}-${practiceKey.subject}",
        factory = ScoreRankViewModel.factory(repository, practiceKey)
    )
    val state by viewModel.state.collectAsState()
    // Sends the system back gesture to the same callback as the top bar, so both leave the screen
    // the same way.
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        RankTopBar(onBack = onBack)
        // Order matters here: loading wins over any error, and the list shows only when neither
        // loading nor error is set.
        when {
            state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }

            // orEmpty is needed because state is a delegated local, so the null check above does
            // not smart-cast state.error to non-null.
            state.error != null -> RankError(state.error.orEmpty(), viewModel::retry)
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                RankBanner()
                // The 174dp top padding is less than the banner's 207dp height, so the list's
                // white rounded top overlaps the bottom 33dp of the banner. The background is
                // applied after the padding, so the white starts there too.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 174.dp)
                        .background(Color.White, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)),
                ) {
                    // The challenge card appears only for users who are not on the board. The
                    // header gets the same flag to adjust its spacing.
                    if (!state.currentUserRanked) item { ChallengeCard(onChallenge) }
                    item { RankTableHeader(challengeCardVisible = !state.currentUserRanked) }
                    if (state.items.isEmpty()) item { EmptyContent(null) }
                    else itemsIndexed(state.items, key = { index, item -> "${item.id}-$index" }) { index, item ->
                        RankRow(index + 1, item, listOf(cdnBaseUrl, mediaBaseUrl, THIRD_PARTY_AVATAR_BASE_URL))
                    }
                    item { EndContent() }
                }
            }
        }
    }
}

@Composable
private fun RankTopBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(45.dp).background(Color.White),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the chevron glyph is clickable. The label beside it has no click handler.
        Text(
            text = "‹",
            color = Color(0xFF517FFF),
            fontSize = 30.sp,
            modifier = Modifier.clickable(onClick = onBack).padding(start = 14.dp, end = 3.dp)
        )
        Text(text = "返回", color = Color(0xFF517FFF), fontSize = 14.sp)
    }
    HorizontalDivider(color = Color(0xFFF0F0F0))
}

@Composable
private fun RankBanner() {
    Image(
        painter = painterResource(R.drawable.score_rank_banner),
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().height(207.dp),
        contentScale = ContentScale.FillBounds
    )
}

@Composable
private fun ChallengeCard(onChallenge: () -> Unit) {
    // Modifier order sets the layout: the outer paddings make margins, then the fixed height, clip
    // and background paint a rounded pill. The last padding insets the text inside that pill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 40.dp)
            .height(58.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(Color(0xFFFFF1F1))
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the text column take all width the fixed 76dp button leaves.
        Column(Modifier.weight(1f)) {
            Text("| 还未上榜，继续努力", color = Color(0xFFFF595B), fontSize = 15.sp)
            Text("VIP课程提分快，进榜指日可待", color = Color(0xFFD99797), fontSize = 12.sp)
        }
        // Only this button calls onChallenge. Tapping the rest of the card does nothing.
        Box(
            modifier = Modifier
                .width(76.dp)
                .height(26.dp)
                .background(Color(0xFFFF595B), RoundedCornerShape(11.dp))
                .clickable(onClick = onChallenge),
            contentAlignment = Alignment.Center
        ) {
            Text("挑战榜单", color = Color.White, fontSize = 14.sp)
        }
    }
}

@Composable
private fun RankTableHeader(challengeCardVisible: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = if (challengeCardVisible) 25.dp else 26.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 0.3/0.5/0.2 header weights only roughly line up with the rows below, which use a
        // fixed 91dp badge and a 3:1 split of the remaining width.
        Text("排名", modifier = Modifier.weight(0.3f), color = textSecondary, fontSize = 16.sp)
        Text("姓名", modifier = Modifier.weight(0.5f), color = textSecondary, fontSize = 16.sp)
        Text("成绩", modifier = Modifier.weight(0.2f), color = textSecondary, fontSize = 16.sp)
    }
}

@Composable
internal fun RankRow(rank: Int, item: ScoreRankItem, baseUrls: List<String>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 26.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RankBadge(rank)
        Row(Modifier.weight(3f), verticalAlignment = Alignment.Top) {
            // Coil shows the default avatar while loading, on failure, and when the model is null.
            AsyncImage(
                model = verifiedMediaUrl(item.avatarUrl, baseUrls),
                contentDescription = "${item.nickname}头像",
                modifier = Modifier.size(44.dp).clip(CircleShape),
                placeholder = painterResource(R.drawable.profile_default_avatar),
                error = painterResource(R.drawable.profile_default_avatar),
                fallback = painterResource(R.drawable.profile_default_avatar),
                contentScale = ContentScale.Crop
            )
            Column(Modifier.padding(start = 16.dp).weight(1f)) {
                // A nickname can take up to two lines before it is cut with an ellipsis, so rows
                // can differ in height.
                Text(item.nickname, fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(5.dp))
                Text(formatRankDuration(item.elapsedSeconds), color = textSecondary, fontSize = 12.sp)
            }
        }
        // Weight 1 against the avatar block's 3 gives the score a quarter of the width left after
        // the badge.
        Text("${item.score}分", modifier = Modifier.weight(1f), color = Color(0xFFF27341), fontSize = 16.sp)
    }
}

@Composable
private fun RankBadge(rank: Int) {
    Box(Modifier.width(91.dp), contentAlignment = Alignment.CenterStart) {
        // Only ranks 1 to 3 get medal images. Every other rank falls through to null and is drawn
        // as plain text.
        val badge = when (rank) {
            1 -> R.drawable.score_rank_first
            2 -> R.drawable.score_rank_second
            3 -> R.drawable.score_rank_third
            else -> null
        }
        // The text gets more start padding (28dp vs 15dp) so plain numbers sit roughly under the
        // medal centres.
        if (badge != null) Image(painter = painterResource(badge), contentDescription = null, modifier = Modifier.padding(start = 15.dp).size(38.dp))
        else Text(rank.toString(), modifier = Modifier.padding(start = 28.dp), color = Color.Black, fontSize = 16.sp)
    }
}

@Composable
private fun EmptyContent(message: String?) {
    // A null message shows the default text for an empty board.
    Text(
        text = message ?: "暂无排行数据",
        modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
        color = textSecondary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun EndContent() {
    Text(
        text = "已经到底了",
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = textSecondary,
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun RankError(message: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = textSecondary)
        Spacer(Modifier.height(12.dp))
        Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = brandBlue)) { Text("重试") }
    }
}

/**
 * Splits seconds into whole minutes and leftover seconds, with no hours field. For example, 125
 * gives minutes 2 and seconds 5, and 3725 gives 62 and 5.
 */
fun formatRankDuration(seconds: Long): String {
    // A negative elapsed value is clamped to zero, so it shows as zero minutes and zero seconds
    // instead of negative parts.
    val safeSeconds = seconds.coerceAtLeast(0)
    val minutes = safeSeconds / 60
    val remainingSeconds = safeSeconds % 60
    // %02d pads each part to at least two digits but does not cut wider values, so 62 minutes
    // prints as 62 and 100 minutes as 100.
    return "%02d分%02d秒".format(minutes, remainingSeconds)
}

/**
 * The third base URL handed to verifiedMediaUrl for every avatar, after the CDN and media bases
 * passed into the screen.
 */
private const val THIRD_PARTY_AVATAR_BASE_URL = "https://thirdwx.qlogo.cn/"
