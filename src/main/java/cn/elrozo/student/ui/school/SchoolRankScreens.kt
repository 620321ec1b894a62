/*
 * Builds two ranked-list screens, one for schools and one for coaches, each a header bar above a
 * single LazyColumn. Each screen gets its view model through a factory over the shared repository
 * and reads its state flow. It mirrors the current practical selection from the store and calls
 * loadContext again whenever the city id or the known location point changes. A when over the
 * state picks the list body in order: loading, an error with an empty list, an empty list, or the
 * rows followed by a paging footer that calls loadMore.
 */
package cn.elrozo.student.ui.school

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.school.School
import cn.elrozo.student.data.school.SchoolCoachRank
import cn.elrozo.student.data.school.SchoolLocationProvider
import cn.elrozo.student.data.school.SchoolRepository
import cn.elrozo.student.data.school.SchoolSort
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.main.SchoolListItem
import cn.elrozo.student.ui.main.SchoolRatingStars
import cn.elrozo.student.ui.main.formatDistance
import cn.elrozo.student.ui.media.verifiedMediaUrl
import cn.elrozo.student.ui.theme.brandOrange
import cn.elrozo.student.ui.theme.pageBackground
import cn.elrozo.student.ui.theme.textSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.flow.collectLatest

@Composable
fun SchoolRankScreen(
    repository: SchoolRepository,
    selectionStore: PracticalSelectionStore,
    locationProvider: SchoolLocationProvider,
    cdnBaseUrl: String,
    mediaBaseUrl: String,
    onBack: () -> Unit,
    onSelectCity: () -> Unit,
    onSchool: (String) -> Unit,
) {
    // The factory only runs when no view model of this type exists yet for the current owner, so
    // recomposition reuses the same instance and its loaded pages.
    val model: SchoolRankViewModel = viewModel(factory = SchoolRankViewModel.factory(repository))
    val state by model.state.collectAsState()
    // The screen starts from a default PracticalSelection() until the store emits. collectLatest
    // keeps only the newest value, and keying on selectionStore restarts collection if a different
    // store is passed in.
    val selection by produceState(PracticalSelection(), selectionStore) { selectionStore.selection.collectLatest { value = it } }
    val location = rememberSchoolLocationAccess(locationProvider)
    // These roots are passed to verifiedMediaUrl together with each row's image URL. The list is
    // rebuilt on every recomposition.
    val mediaRoots = listOf(cdnBaseUrl, mediaBaseUrl, "https://obs.media-cdn.example/")
    BackHandler(onBack = onBack)
    // Changing either key cancels the running load and starts a new one. Unlike the coach screen,
    // this load also runs when location.point is null.
    LaunchedEffect(selection.cityId, location.point) { model.loadContext(selection.cityId, location.point) }

    Column(Modifier.fillMaxSize().background(pageBackground).navigationBarsPadding()) {
        SchoolPageHeader("驾校排行", selection.cityName, onBack, onSelectCity)
        LazyColumn(Modifier.fillMaxSize().background(Color.White)) {
            item { Text("驾校排行", fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, top = 12.dp)) }
            item {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Shows one chip per SchoolSort entry, in declaration order. The chip equal to
                    // state.sort gets the orange text and tinted background.
                    SchoolSort.entries.forEach { sort ->
                        // Sorting by distance needs a location first; ask for it when none is known yet.
                        Text(sort.label, color = if (state.sort == sort) brandOrange else Color(0xFF555555), modifier = Modifier.background(if (state.sort == sort) Color(0xFFFFF0E2) else Color(0xFFF5F5F5), RoundedCornerShape(18.dp)).clickable { if (sort == SchoolSort.Distance && location.point == null) location.request() else model.selectSort(sort) }.padding(horizontal = 18.dp, vertical = 9.dp))
                    }
                }
            }
            // The notice is its own list item above the results and appears whenever the location
            // access has a message, whatever the list state is.
            location.message?.let { message -> item { LocationNotice(message, location.actionLabel, location.request) } }
            when {
                // Loading is checked first, so while isLoading is true the spinner text replaces
                // every row, even rows that are already loaded.
                state.isLoading -> item { EmptyMessage("加载中") }
                // A full-page error with retry appears only when nothing is loaded. If rows exist,
                // the same error shows in the paging footer below them.
                state.error != null && state.schools.isEmpty() -> item { LoadError(state.error.orEmpty(), model::retry) }
                state.schools.isEmpty() -> item { EmptyMessage("暂无推荐驾校") }
                else -> {
                    // Rows are keyed by school.id. LazyColumn rejects duplicate keys, so ids must
                    // be unique across all loaded pages.
                    itemsIndexed(state.schools, key = { _, school -> school.id }) { index, school ->
                        SchoolRankRow(index, school, mediaRoots) { onSchool(school.id) }
                    }
                    // The footer comes after the last row, so more items load only when the user
                    // taps its button.
                    item { PagingFooter(state.hasMore, state.isLoadingMore, state.error) { model.loadMore() } }
                }
            }
        }
    }
}

@Composable
fun CoachRankScreen(
    repository: SchoolRepository,
    selectionStore: PracticalSelectionStore,
    locationProvider: SchoolLocationProvider,
    cdnBaseUrl: String,
    mediaBaseUrl: String,
    onBack: () -> Unit,
    onSelectCity: () -> Unit,
    onHelp: () -> Unit,
    onCoach: (String) -> Unit,
) {
    val model: CoachRankViewModel = viewModel(factory = CoachRankViewModel.factory(repository))
    val state by model.state.collectAsState()
    val selection by produceState(PracticalSelection(), selectionStore) { selectionStore.selection.collectLatest { value = it } }
    val location = rememberSchoolLocationAccess(locationProvider)
    // This list has one more root than the school screen. It is used only when building the avatar
    // URL in CoachRankRow.
    val mediaRoots = listOf(cdnBaseUrl, mediaBaseUrl, "https://obs.media-cdn.example/", "https://thirdwx.qlogo.cn/")
    BackHandler(onBack = onBack)
    // The coach ranking is only loaded once a location is known.
    LaunchedEffect(selection.cityId, location.point) { location.point?.let { model.loadContext(selection.cityId, it) } }

    Column(Modifier.fillMaxSize().background(pageBackground).navigationBarsPadding()) {
        SchoolPageHeader("教练排行榜", selection.cityName, onBack, onSelectCity)
        LazyColumn(Modifier.fillMaxSize().background(Color.White)) {
            item {
                Box(
                    Modifier.fillMaxWidth().padding(16.dp).height(90.dp).clip(RoundedCornerShape(14.dp))
                        .background(Brush.horizontalGradient(listOf(Color(0xFFDDF8FF), Color(0xFF8CE5EA))))
                        .clickable(onClick = onHelp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("甄选驾校  帮我选驾校", color = Color(0xFF447EFF), fontSize = 24.sp)
                }
            }
            when {
                // The location check comes before every state check. Without a point, the prompt
                // replaces the list even if coaches were loaded earlier. A null or blank message
                // falls back to the default text.
                location.point == null -> item { LocationRequired(location.message.orEmpty().ifBlank { "教练排行需要当前位置" }, location.actionLabel, location.request) }
                state.isLoading -> item { EmptyMessage("加载中") }
                state.error != null && state.coaches.isEmpty() -> item { LoadError(state.error.orEmpty(), model::retry) }
                state.coaches.isEmpty() -> item { EmptyMessage("暂无教练") }
                else -> {
                    itemsIndexed(state.coaches, key = { _, coach -> coach.id }) { _, coach ->
                        CoachRankRow(coach, mediaRoots) { onCoach(coach.id) }
                    }
                    item { PagingFooter(state.hasMore, state.isLoadingMore, state.error) { model.loadMore() } }
                }
            }
        }
    }
}

@Composable
internal fun SchoolPageHeader(
    title: String,
    cityName: String,
    onBack: () -> Unit,
    onSelectCity: () -> Unit,
) {
    // The city name, with a down arrow appended, is the secondary trailing action. Tapping it
    // calls onSelectCity.
    UniNavigationBar(
        title = title,
        onBack = onBack,
        trailingSecondaryLabel = "$cityName ▾",
        onTrailingSecondary = onSelectCity,
    )
}

// One school row of the ranking: the main tab's school item with its 1-based rank.
@Composable
private fun SchoolRankRow(index: Int, school: School, mediaRoots: List<String>, onClick: () -> Unit) {
    SchoolListItem(school, index + 1, mediaRoots, onClick = onClick)
}

@Composable
fun CoachRankRow(coach: SchoolCoachRank, mediaRoots: List<String>, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The avatar URL goes through verifiedMediaUrl with the screen's roots and is cropped into
        // a 54dp circle.
        AsyncImage(verifiedMediaUrl(coach.avatarUrl, mediaRoots), coach.name, Modifier.size(54.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(coach.name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (coach.recommended) Text("  推荐", color = brandOrange, fontSize = 13.sp)
                // Teaching years show only when present and above zero. For example, 0 or null
                // hides the label, while 3 shows "3年教练".
                coach.teachingYears?.takeIf { it > 0 }?.let { Text("  ${it}年教练", color = brandOrange, fontSize = 13.sp) }
            }
            Spacer(Modifier.height(8.dp))
            SchoolRatingStars(coach.score, coach.recommended, false, 14.dp)
            // The line appears if either a school name or a distance exists. A blank name still
            // takes the weighted space, so the distance stays at the right edge.
            if (coach.schoolName.isNotBlank() || coach.distanceKm != null) {
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text(coach.schoolName, Modifier.weight(1f), fontSize = 14.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Distances show only up to 500.0 km inclusive. For example, 500.0 is
                    // formatted, while 500.1 leaves the right side empty.
                    coach.distanceKm?.takeIf { it <= 500.0 }?.let { Text(formatDistance(it), color = textSecondary, fontSize = 14.sp) }
                }
            }
            if (coach.tags.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // At most the first three tags are shown, in list order. The rest are dropped
                    // without any overflow marker.
                    coach.tags.take(3).forEach { tag ->
                        Text(tag, color = Color(0xFF5582FF), fontSize = 12.5.sp, modifier = Modifier.background(Color(0xFFF6F8FF), RoundedCornerShape(5.dp)).padding(horizontal = 6.dp, vertical = 3.dp))
                    }
                }
            }
            // toInt truncates toward zero, so a discount of 99.9 reads as "学车立减 99 元". A null
            // discount adds neither the spacer nor the text.
            coach.discount?.let { Spacer(Modifier.height(8.dp)); Text("学车立减 ${it.toInt()} 元", color = brandOrange, fontSize = 13.sp) }
        }
        Text("查看", color = brandOrange, fontSize = 14.5.sp)
    }
    // The 86dp start inset is 18dp row padding plus the 54dp avatar plus the 14dp gap, so the
    // divider lines up with the text column.
    HorizontalDivider(Modifier.padding(start = 86.dp), color = Color(0xFFF0F0F0))
}
@Composable
internal fun LoadError(message: String, onRetry: () -> Unit) {
    // Retry calls whatever the screen passes in; both screens pass their view model's retry.
    Column(Modifier.fillMaxWidth().padding(vertical = 70.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = textSecondary)
        Button(onClick = onRetry, modifier = Modifier.padding(top = 12.dp)) { Text("重试") }
    }
}

@Composable
internal fun LocationRequired(message: String, actionLabel: String?, onAction: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = textSecondary)
        // With no action label, only the message is shown and there is no way to trigger onAction
        // from here.
        actionLabel?.let { Button(onClick = onAction, modifier = Modifier.padding(top = 14.dp)) { Text(it) } }
    }
}

@Composable
private fun LocationNotice(message: String, actionLabel: String?, onAction: () -> Unit) {
    // The row is clickable only when an action label is shown, so a tap can never call onAction
    // without a visible label.
    Row(Modifier.fillMaxWidth().background(Color(0xFFFFF4E8)).clickable(enabled = actionLabel != null, onClick = onAction).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(message, Modifier.weight(1f), color = brandOrange, fontSize = 12.sp)
        actionLabel?.let { Text(it, color = brandOrange, fontSize = 12.sp) }
    }
}

@Composable
internal fun EmptyMessage(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(vertical = 70.dp), color = textSecondary)
}

@Composable
private fun PagingFooter(hasMore: Boolean, loading: Boolean, error: String?, onLoadMore: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The button is disabled while a page is loading, which stops repeated taps from queuing
        // extra loadMore calls. When hasMore is false, the end-of-list text replaces the button.
        if (hasMore) Button(onClick = onLoadMore, enabled = !loading) { Text(if (loading) "加载中" else "加载更多") } else Text("已经到底了", color = textSecondary, fontSize = 12.sp)
        // The error line shows in both the has-more and end-of-list cases. This is where an error
        // appears once some rows are already loaded.
        error?.let { Text("加载失败：$it", color = textSecondary, fontSize = 12.sp) }
    }
}
