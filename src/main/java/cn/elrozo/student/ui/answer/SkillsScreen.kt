/*
 * Shows skill lessons as a category rail on the left and a two-column grid of lesson tiles on the
 * right. SkillsViewModel supplies the categories, the selection, the lessons and their loading or
 * error state, while PurchaseGateViewModel supplies VIP status. SkillsScreen holds the
 * screen-level state (the playing video, the message dialog and the CDN bases) and hands callbacks
 * down. SkillsCategoryItem changes the selection through the view model, and SkillsLessonItem
 * gates each tile before it starts practice, plays a video or raises a message. Once VIP is known,
 * free categories leave the rail, and a selected free category is swapped for the first paid one.
 */
package cn.elrozo.student.ui.answer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.purchase.PurchaseRepository
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.TheoryCategory
import cn.elrozo.student.data.theory.TheoryRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.media.FullScreenVideoPlayer
import cn.elrozo.student.ui.media.verifiedMediaUrl
import cn.elrozo.student.ui.theme.brandBlue

@Composable
fun SkillsScreen(
    theoryRepository: TheoryRepository,
    purchaseRepository: PurchaseRepository,
    practiceKey: PracticeKey,
    cdnBaseUrl: String,
    backupCdnBaseUrl: String = "",
    vipOnly: Boolean,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onBuy: () -> Unit,
    onPractice: (startMode: Int, categoryId: String) -> Unit
) {
    // The key combines driver and subject, so each practice key gets its own view model, and
    // recompositions with the same key reuse the stored instance.
    val viewModel: SkillsViewModel = viewModel(
        key = "skills-${practiceKey.driver}-${practiceKey.subject}",
        factory = SkillsViewModel.factory(theoryRepository, practiceKey)
    )
    // The key includes vipOnly, so a change in that flag yields a separate gate view model built
    // with the new value instead of reusing the old one.
    val gateViewModel: PurchaseGateViewModel = viewModel(
        key = "skills-gate-${practiceKey.subject}-$vipOnly",
        factory = PurchaseGateViewModel.factory(purchaseRepository, practiceKey.subject, vipOnly)
    )
    val state by viewModel.state.collectAsState()
    val gateState by gateViewModel.state.collectAsState()
    // A non-null value means the full-screen player is showing; it also turns off the BackHandler
    // below.
    var playingCategory by remember { mutableStateOf<TheoryCategory?>(null) }
    var actionError by remember { mutableStateOf<String?>(null) }
    // Blank bases are dropped, so leaving the backup at its default gives a one-element list
    // holding only the primary base.
    val cdnUrls = remember(cdnBaseUrl, backupCdnBaseUrl) {
        listOf(cdnBaseUrl, backupCdnBaseUrl).filter { it.isNotBlank() }
    }

    // 已购 VIP 时隐藏免费分类，未购时显示全部分类
    val hasVip = gateState.hasVip

    // This filtered list feeds only the rail; the lesson grid reads state.lessons directly.
    val filteredCategories = if (hasVip) {
        state.categories.filter { !it.free }
    } else {
        state.categories
    }

    // While a video is playing, this handler is disabled, so the back press does not reach onBack.
    BackHandler(enabled = playingCategory == null, onBack = onBack)
    // Runs on first composition and again whenever vipOnly changes.
    LaunchedEffect(vipOnly) { gateViewModel.refresh() }
    // Reruns when VIP status, the category list or the selection changes. For example, with VIP
    // and selected free category "a" among [a(free), b(paid)], it selects "b". If no paid category
    // exists, the selection stays as it is.
    LaunchedEffect(hasVip, state.categories, state.selectedCategoryId) {
        val selected = state.categories.firstOrNull { it.id == state.selectedCategoryId }
        if (hasVip && selected?.free == true) {
            state.categories.firstOrNull { !it.free }?.id?.let(viewModel::selectCategory)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .navigationBarsPadding()
        ) {
            UniNavigationBar(onBack = onBack, title = "通关技巧")
            when {
                // A non-empty category list wins over the outer loading and error branches, so
                // lesson loading and errors show only in the right pane. If VIP filters out every
                // category, the rail can still be empty here.
                state.categories.isNotEmpty() -> Row(modifier = Modifier.fillMaxSize()) {
                    LazyColumn(
                        modifier = Modifier
                            .width(96.dp)
                            .fillMaxSize()
                            .background(Color(0xFFF5F7FB))
                    ) {
                        items(filteredCategories, key = { it.id }) { category ->
                            SkillsCategoryItem(category, state, viewModel)
                        }
                    }
                    when {
                        // Loading is checked before error, so a spinner hides a pending error
                        // until loading ends.
                        state.isLoading -> Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                        state.error != null -> ErrorPanel(
                            message = state.error.orEmpty(),
                            onRetry = viewModel::retry
                        )
                        else -> LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.White),
                            contentPadding = PaddingValues(14.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // VIP status comes from gateState here, while vipOnly is passed
                            // through unchanged for the tile's gating.
                            items(state.lessons, key = { it.id }) { lesson ->
                                SkillsLessonItem(
                                    lesson = lesson,
                                    viewModel = viewModel,
                                    cdnUrls = cdnUrls,
                                    onPractice = onPractice,
                                    vipOnly = vipOnly,
                                    hasVip = gateState.hasVip,
                                    onLogin = onLogin,
                                    onBuy = onBuy,
                                    onMessage = { actionError = it },
                                    onPlayCategory = { playingCategory = it }
                                )
                            }
                        }
                    }
                }
                // Reached only when there are no categories at all, so this spinner covers the
                // initial load.
                state.isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally).padding(40.dp))
                else -> ErrorPanel(state.error.orEmpty().ifBlank { "暂无技巧分类" }, viewModel::retry)
            }
        }
    }

    // A free category titled exactly "免费" is shown under a longer title. Practice starts in mode 1
    // for free categories and mode 2 for paid ones, and the player is cleared before onPractice is
    // called.
    playingCategory?.let { category ->
        val title = if (category.free && category.title == "免费") "免费技巧体验" else category.title
        val subtitle = if (category.free) "免费试学" else "VIP 技巧课"
        val accent = if (category.free) Color(0xFF10B981) else Color(0xFFE7B662)
        FullScreenVideoPlayer(
            videoUrl = category.videoUrl,
            cdnUrls = cdnUrls,
            title = title,
            onClose = { playingCategory = null },
            onPractice = {
                playingCategory = null
                onPractice(if (category.free) 1 else 2, category.id)
            },
            bulletSubtitle = subtitle,
            subtitleColor = accent,
            completionTitle = "先看视频再答题",
            completionSubtitle = "已看完，马上刷题巩固",
            completionButtonText = "立即答题"
        )
    }

    // Both the dismiss action and the confirm button clear the message, which removes the dialog.
    actionError?.let { error ->
        AlertDialog(
            onDismissRequest = { actionError = null },
            confirmButton = {
                Button(onClick = { actionError = null }) { Text("确定", fontWeight = FontWeight.Bold) }
            },
            title = { Text("提示") },
            text = { Text(error) },
            shape = RoundedCornerShape(16.dp)
        )
    }
}

@Composable
private fun SkillsCategoryItem(category: TheoryCategory, state: SkillsUiState, viewModel: SkillsViewModel) {
    // Selection is decided by comparing ids with the state's selected id.
    val selected = category.id == state.selectedCategoryId
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(if (selected) Color.White else Color(0xFFF5F7FB))
            .clickable { viewModel.selectCategory(category.id) },
        contentAlignment = Alignment.Center
    ) {
        // The indicator bar is drawn only for the selected category, pinned to the start edge.
        if (selected) {
            // 选中分类左侧的指示条
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .width(3.5.dp)
                    .height(22.dp)
                    .background(brandBlue, RoundedCornerShape(2.dp))
            )
        }
        Text(
            text = category.title,
            color = if (selected) brandBlue else Color(0xFF333333),
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/**
 * One lesson tile. A free lesson opens at once; a paid one first needs login (vipOnly carries the
 * login flag the gate was built with) and then VIP, else it goes to login or to buying. Opening
 * records the lesson, then plays its verified video, goes straight to practice when it has no
 * video, or reports an address outside the allowed bases.
 */
@Composable
private fun SkillsLessonItem(
    lesson: TheoryCategory,
    viewModel: SkillsViewModel,
    cdnUrls: List<String>,
    onPractice: (startMode: Int, categoryId: String) -> Unit,
    vipOnly: Boolean,
    hasVip: Boolean,
    onLogin: () -> Unit,
    onBuy: () -> Unit,
    onMessage: (String) -> Unit,
    onPlayCategory: (TheoryCategory) -> Unit
) {
    // The lesson is recorded before any branch runs, so it is recorded even when the message path
    // is taken. The blank check comes before the verified check, so a lesson with no video goes
    // straight to practice instead of reporting an invalid address.
    val open = {
        viewModel.recordOpenedLesson(lesson)
        val verifiedUrl = verifiedMediaUrl(lesson.videoUrl, cdnUrls)
        when {
            lesson.videoUrl.isBlank() -> onPractice(if (lesson.free) 1 else 2, lesson.id)
            // A non-blank address that verifiedMediaUrl rejects against cdnUrls is blocked, and
            // only a message is shown.
            verifiedUrl == null -> onMessage("视频地址无效，已阻止打开")
            else -> onPlayCategory(lesson.copy(videoUrl = verifiedUrl))
        }
    }
    // Clipping comes before background and border, so both follow the rounded corners.
    val tileModifier = Modifier
        .fillMaxWidth()
        .height(52.dp)
        .clip(RoundedCornerShape(10.dp))
        .background(Color(0xFFF6F8FC))
        .border(1.dp, Color(0xFFE6ECF5), RoundedCornerShape(10.dp))
    Box(
        modifier = tileModifier
            .clickable {
                // Branches are checked in order. A free lesson opens regardless of the flags. For
                // a paid lesson, vipOnly false leads to login. Otherwise VIP opens the lesson, and
                // no VIP leads to buying. For example, a paid lesson with vipOnly true and hasVip
                // false calls onBuy.
                when {
                    lesson.free -> open()
                    !vipOnly -> onLogin()
                    hasVip -> open()
                    else -> onBuy()
                }
            }
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Uses the same "免费" title substitution as the video overlay, so the tile and the player
        // show matching names.
        Text(
            text = if (lesson.free && lesson.title == "免费") "免费技巧体验" else lesson.title,
            color = Color(0xFF1F2329),
            fontSize = 14.5.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}
