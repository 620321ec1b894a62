/*
 * Renders two knowledge screens in Compose: an award wall that pages through KnowledgeFlow
 * entries, and a news list filtered by subject. Each screen builds its view model from the given
 * KnowledgeRepository through that view model's factory and collects its state. On each
 * recomposition it picks one body: a spinner, an error panel, an empty text or a lazy list. The
 * screens leave only through the caller's callbacks, which receive route strings or article ids,
 * and each kind of image sends its own list of base URLs to verifiedMediaUrl.
 */
package cn.elrozo.student.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.knowledge.KnowledgeFlow
import cn.elrozo.student.data.knowledge.KnowledgeNews
import cn.elrozo.student.data.knowledge.KnowledgeRepository
import cn.elrozo.student.ui.answer.ErrorPanel
import cn.elrozo.student.ui.answer.TheoryHeader
import cn.elrozo.student.ui.knowledge.AwardWallViewModel
import cn.elrozo.student.ui.knowledge.KnowledgeNewsViewModel
import cn.elrozo.student.ui.media.verifiedMediaUrl
import cn.elrozo.student.ui.theme.brandOrange
import cn.elrozo.student.ui.theme.pageBackground
import cn.elrozo.student.ui.theme.textSecondary
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private const val THIRD_PARTY_AVATAR_BASE_URL: String = "https://thirdwx.qlogo.cn/"

/**
 * Shows the award wall as tab 0. selectedTab is fixed at 0, so tapping tab 1 or 2 passes a route
 * to onOpenRoute and tapping tab 0 does nothing. Loading is checked first, so an error or old
 * items stay hidden while a load runs.
 */
@Composable
fun KnowledgeScreen(
    contentPadding: PaddingValues,
    repository: KnowledgeRepository,
    cdnBaseUrl: String,
    onOpenRoute: (String) -> Unit,
) {
    // The factory is used only when the view model is first created for this owner, so a later
    // repository argument does not reach the existing instance.
    val viewModel = viewModel<AwardWallViewModel>(factory = AwardWallViewModel.factory(repository))
    val state by viewModel.state.collectAsState()
    val selectedTab = 0
    Column(Modifier.fillMaxSize().background(pageBackground).padding(contentPadding)) {
        KnowledgeTabs(selectedTab) { index ->
            when (index) { 1 -> onOpenRoute("pages/index/wish"); 2 -> onOpenRoute("pages/index/news"); else -> Unit }
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when {
                state.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // state is a delegated local, so the compiler cannot smart-cast error to non-null;
                // orEmpty supplies the String that ErrorPanel takes.
                state.error != null -> ErrorPanel(state.error.orEmpty(), viewModel::retry)
                state.items.isEmpty() -> Text("暂无奖状墙内容", Modifier.align(Alignment.Center), color = textSecondary)
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 92.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Flow ids must be unique within state.items, because LazyColumn throws on
                    // duplicate keys.
                    items(state.items, key = { it.id }) { flow ->
                        KnowledgeFlowCard(flow, cdnBaseUrl) { onOpenRoute("pages/webview/coachHome?id=" + flow.coachId) }
                    }
                    // The button shows while more pages exist or after a page load failed. Its
                    // label shows the error first, then "加载中…" during a load, else "加载更多". For
                    // example, hasNext false with loadMoreError set still shows the error, and a
                    // tap calls loadMore again. The button is disabled while isLoadingMore is
                    // true, so it ignores taps during a load.
                    if (state.hasNext || state.loadMoreError != null) item {
                        Button(
                            onClick = viewModel::loadMore,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.isLoadingMore,
                            colors = ButtonDefaults.buttonColors(containerColor = brandOrange),
                        ) { Text(state.loadMoreError ?: if (state.isLoadingMore) "加载中…" else "加载更多") }
                    }
                }
            }
        }
    }
}

/**
 * Draws equal-width tabs; the selected one gets an orange title and an orange pill behind its
 * subtitle. onSelect receives the list index, so this order must match KnowledgeScreen's mapping,
 * where 1 opens the wish route and 2 opens the news route.
 */
@Composable
private fun KnowledgeTabs(selected: Int, onSelect: (Int) -> Unit) {
    val tabs = listOf("奖状墙" to "记录成长", "许愿树" to "听说很灵的哦", "资讯" to "驾考知识")
    Row(
        Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        tabs.forEachIndexed { index, (title, subtitle) ->
            Column(
                Modifier.weight(1f).clickable { onSelect(index) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(title, color = if (selected == index) brandOrange else Color.Black, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text(
                    subtitle,
                    modifier = Modifier.padding(top = 3.dp).background(
                        if (selected == index) brandOrange else Color.Transparent,
                        RoundedCornerShape(12.dp),
                    ).padding(horizontal = 12.dp, vertical = 2.dp),
                    color = if (selected == index) Color.White else textSecondary,
                    fontSize = 12.5.sp,
                )
            }
        }
    }
}

/**
 * Shows one award entry: a full-width 360 dp cropped certificate, then the avatar, the about text
 * (at most two lines) and the nickname. The whole card is clickable; KnowledgeScreen uses this to
 * open the coach page for flow.coachId.
 */
@Composable
fun KnowledgeFlowCard(flow: KnowledgeFlow, cdnBaseUrl: String, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        AsyncImage(
            verifiedMediaUrl(flow.certificateUrl, listOf(cdnBaseUrl)), "${flow.nickname}的奖状",
            Modifier.fillMaxWidth().height(360.dp), contentScale = ContentScale.Crop,
        )
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Avatars pass only the third-party avatar base to verifiedMediaUrl, while the
            // certificate above passes cdnBaseUrl.
            AsyncImage(verifiedMediaUrl(flow.avatarUrl, listOf(THIRD_PARTY_AVATAR_BASE_URL)), flow.nickname, Modifier.size(48.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            Column(Modifier.padding(start = 12.dp)) {
                Text(flow.about, fontSize = 16.sp, maxLines = 2)
                Text(flow.nickname, color = textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/**
 * Both BackHandler and TheoryHeader receive onBack, so system back and the header leave the same
 * way. Tapping a card passes the news id to onArticle.
 */
@Composable
fun KnowledgeNewsScreen(
    repository: KnowledgeRepository,
    cdnBaseUrl: String,
    mediaBaseUrl: String,
    onBack: () -> Unit,
    onArticle: (String) -> Unit,
) {
    val viewModel = viewModel<KnowledgeNewsViewModel>(factory = KnowledgeNewsViewModel.factory(repository))
    val state by viewModel.state.collectAsState()
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(pageBackground).statusBarsPadding()) {
        TheoryHeader("资讯", onBack)
        // state.subject is compared with the 1-based numbers that these tabs report, so
        // selectSubject receives 1 to 4.
        KnowledgeSubjectTabs(state.subject, viewModel::selectSubject)
        // The order matches the award wall: loading, then error, then empty, then list. This list
        // has no load-more button.
        if (state.isLoading) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(40.dp))
        } else if (state.error != null) {
            ErrorPanel(state.error.orEmpty(), viewModel::retry)
        } else if (state.items.isEmpty()) {
            Text("当前科目暂无资讯", Modifier.fillMaxWidth().padding(48.dp), color = textSecondary, textAlign = TextAlign.Center)
        } else LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(state.items, key = { it.id }) { news ->
                KnowledgeNewsCard(news, cdnBaseUrl, mediaBaseUrl) { onArticle(news.id) }
            }
        }
    }
}

/**
 * The subject whose 1-based number equals selected is orange and bold; for example, selected 3
 * highlights "科三". A value outside 1..4 highlights none.
 */
@Composable
private fun KnowledgeSubjectTabs(selected: Int, onSelect: (Int) -> Unit) {
    val subjects = listOf("科一", "科二", "科三", "科四")
    Row(Modifier.fillMaxWidth().background(Color.White), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Subjects are numbered from 1.
        subjects.forEachIndexed { index, title -> Text(
            title,
            Modifier.weight(1f).clickable { onSelect(index + 1) }.padding(vertical = 16.dp),
            color = if (selected == index + 1) brandOrange else Color(0xFF555555),
            fontWeight = if (selected == index + 1) FontWeight.Bold else FontWeight.Normal,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        ) }
    }
}

/**
 * The grey background fills the 120 by 86 dp thumbnail slot until an image draws. The category
 * takes the spare width, which keeps the date at the right edge.
 */
@Composable
fun KnowledgeNewsCard(news: KnowledgeNews, cdnBaseUrl: String, mediaBaseUrl: String, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Thumbnails pass mediaBaseUrl and cdnBaseUrl to verifiedMediaUrl, in that order.
            AsyncImage(
                verifiedMediaUrl(news.imageUrl, listOf(mediaBaseUrl, cdnBaseUrl)), news.title,
                Modifier.size(120.dp, 86.dp).background(Color(0xFFF0F0F0)), contentScale = ContentScale.Crop,
            )
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(news.title, fontSize = 17.5.sp, fontWeight = FontWeight.Medium, maxLines = 3)
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth()) {
                Text(news.category, Modifier.weight(1f), color = textSecondary, fontSize = 14.sp)
                Text(news.publishedAtEpochSeconds.toNewsDate(), color = textSecondary, fontSize = 14.sp)
            }
            }
        }
    }
}

/**
 * Formats epoch seconds as month and day in the device time zone, with no year and no zero
 * padding; null gives an empty string. For example, 86400 on a device set to UTC is 1970-01-02 and
 * shows as "1月2日"; in another zone the same instant can show a different day.
 */
private fun Long?.toNewsDate(): String = this
    ?.let { Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()).format(NEWS_DATE_FORMAT) }
    .orEmpty()

/**
 * Built once and reused; DateTimeFormatter is immutable, so sharing it across calls is fine.
 */
private val NEWS_DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日")
