/*
 * Shows four subject tabs in a pager, with k1 and k4 opening theory entries and k2 and k3 opening
 * practical homes. It reads and writes the shared practical selection store. The store's first
 * value positions the pager once. After that, each settled page is written back as the study
 * subject. A field-picker dialog backed by PracticalFieldsViewModel writes the chosen field into
 * the store. A once-a-day promo check can open the miji page when locked stages remain. The live
 * selection flows into every page, so changing the driver, city or field rebuilds the keyed view
 * models below.
 */
package cn.elrozo.student.ui.main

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.miji.MijiRepository
import cn.elrozo.student.data.practical.PracticalItem
import cn.elrozo.student.data.practical.PracticalRepository
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.purchase.PurchaseRepository
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.TheoryRepository
import cn.elrozo.student.ui.answer.VipLearningProgressViewModel
import cn.elrozo.student.ui.practical.PracticalFieldItem
import cn.elrozo.student.ui.practical.PracticalFieldsViewModel
import cn.elrozo.student.ui.practical.PracticalHomeViewModel
import cn.elrozo.student.ui.media.verifiedMediaUrl
import cn.elrozo.student.ui.theme.brandOrange
import cn.elrozo.student.ui.theme.pageBackground
import cn.elrozo.student.ui.theme.textSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * These two colours are shared by the tab labels, section titles, entry cards and progress
 * indicators in this file.
 */
private val PassInk = Color(0xFF09264B)
private val PassActiveBlue = Color(0xFF245BD4)

// The pager pages in order: subject code and tab label.
private val PASS_SUBJECTS = listOf("k1" to "科目一", "k2" to "科目二", "k3" to "科目三", "k4" to "科目四")

/**
 * 通关页：科目一到科目四的分页。k1/k4 是理论入口，k2/k3 是实操首页与考场选择。
 */
@Composable
fun PassScreen(
    paddingValues: PaddingValues,
    repository: PracticalRepository,
    selectionStore: PracticalSelectionStore,
    purchaseRepository: PurchaseRepository,
    theoryRepository: TheoryRepository,
    mijiRepository: MijiRepository,
    mediaBaseUrl: String,
    userJson: String?,
    isMember: Boolean,
    onOpenContent: (String) -> Unit,
    onNavigate: (String) -> Unit,
    showMijiPromo: Boolean,
    mijiPopupSuppressed: Boolean,
    onMijiClick: (String, String) -> Unit,
) {
    // This scope launches the tab-tap scrolls and the field-selection writes, which must outlive a
    // single click callback.
    val scope = rememberCoroutineScope()
    // The value starts as a default PracticalSelection until the store emits. Each emission,
    // together with the producer scope, is handed to passScreenSavedSelection.
    val selection by produceState(PracticalSelection(), selectionStore) {
        selectionStore.selection.collect { passScreenSavedSelection(this, it) }
    }
    // The page count always equals the number of subjects, so the pager has exactly four pages.
    val pagerState = rememberPagerState(pageCount = { PASS_SUBJECTS.size })
    // The first stored selection; the pager opens on its subject before any page is written back.
    var loaded by remember { mutableStateOf<PracticalSelection?>(null) }
    // This reads only the first stored value. For example, studySubject "k3" opens page 2, and an
    // unknown subject gives -1, which is coerced to page 0. loaded is set only after the scroll,
    // so the write-back effect cannot store the initial page 0 first.
    LaunchedEffect(selectionStore) {
        val first = selectionStore.selection.first()
        pagerState.scrollToPage(PASS_SUBJECTS.indexOfFirst { it.first == first.studySubject }.coerceAtLeast(0))
        loaded = first
    }
    // settledPage changes only once a swipe or scroll comes to rest, so pages passed on the way
    // are never written.
    val settledSubject = PASS_SUBJECTS[pagerState.settledPage].first
    // The effect does nothing until loaded is set. It writes only when the settled subject differs
    // from the live selection, and it passes the snapshot held in loaded.
    LaunchedEffect(settledSubject, loaded) {
        val current = loaded ?: return@LaunchedEffect
        if (settledSubject != selection.studySubject) passScreenSelectStudy(selectionStore, settledSubject, current)
    }

    // No key is given, so one field-picker model is shared across all pages in this store owner.
    val fieldsModel: PracticalFieldsViewModel = viewModel(factory = PracticalFieldsViewModel.factory(repository))
    // The State object itself is kept because passScreenSelectField takes it; fieldsState is that
    // object's current value.
    val fieldsStateDelegate = fieldsModel.state.collectAsState()
    val fieldsState = fieldsStateDelegate.value

    // 秘籍弹窗：有未解锁的秘籍时，每天最多一次，共三次。
    val todayKey = remember { LocalDate.now().toString() }
    // The catalog reloads whenever the driver changes. A thrown error, a missing catalog or a
    // missing stage list all count as no locked stage.
    val hasLockedMiji by produceState(false, mijiRepository, selection.driver) {
        value = runCatching { mijiRepository.loadCatalog(selection.driver) }
            .getOrNull()?.stages?.any { !it.unlocked } ?: false
    }
    // The check waits for the first stored selection and is skipped while showMijiPromo is true.
    // The day is marked in the store before onMijiClick navigates away.
    LaunchedEffect(hasLockedMiji, loaded, fieldsState.isOpen) {
        if (loaded == null || showMijiPromo) return@LaunchedEffect
        if (selection.shouldShowMijiPopup(todayKey, hasLockedMiji, fieldsState.isOpen, mijiPopupSuppressed)) {
            passScreenMarkMijiPopup(selectionStore, todayKey)
            onMijiClick(selection.studySubject, selection.driver)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .padding(paddingValues)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The highlight follows currentPage rather than settledPage, so it moves during a
            // swipe. A tap animates through the helper on the screen scope.
            PASS_SUBJECTS.forEachIndexed { index, (_, label) ->
                val selected = pagerState.currentPage == index
                Text(
                    text = label,
                    modifier = Modifier
                        .clickable { scope.launch { passScreenScrollToPage(pagerState, index) } }
                        .padding(horizontal = 8.dp, vertical = 12.dp),
                    color = if (selected) PassActiveBlue else PassInk,
                    fontSize = if (selected) 17.sp else 15.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            // The icon animates only while a locked stage exists. Its route carries the current
            // subject and driver.
            MijiTopBarIcon(
                animated = hasLockedMiji,
                onClick = { onNavigate("native/miji?stage=${selection.studySubject}&driver=${selection.driver}") }
            )
        }
        // Each page chooses its content from the subject code: k1 and k4 get the theory page, and
        // the rest (k2, k3) get the practical page.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            val subject = PASS_SUBJECTS[page].first
            if (subject == "k1" || subject == "k4") {
                // Login is inferred only from userJson being non-null.
                TheoryPassPage(
                    subject = subject,
                    driver = selection.driver,
                    theoryRepository = theoryRepository,
                    loggedIn = userJson != null,
                    purchaseRepository = purchaseRepository,
                    onNavigate = onNavigate
                )
            } else {
                // Picking a field opens the shared picker model for this page's subject and the
                // selection's city.
                PracticalPassPage(
                    subject = subject,
                    selection = selection,
                    repository = repository,
                    mediaBaseUrl = mediaBaseUrl,
                    onPickField = { fieldsModel.open(subject, selection.cityId) },
                    onOpenContent = onOpenContent,
                    onNavigate = onNavigate
                )
            }
        }
    }

    if (fieldsState.isOpen) {
        // Remembered per picker subject, so the highlighted row resets to that subject's stored
        // field each time the subject changes.
        val selectedId = remember(fieldsState.subject) { mutableStateOf(selection.field(fieldsState.subject)?.id) }
        // A tap launches a coroutine that first writes the field and then closes the dialog, so
        // the dialog stays open until the write returns.
        val fieldItem = PracticalFieldItem(fieldsState.fields, { field ->
            scope.launch {
                passScreenSelectField(selectionStore, field, fieldsStateDelegate)
                fieldsModel.close()
            }
        }, selectedId)
        AlertDialog(
            onDismissRequest = fieldsModel::close,
            confirmButton = { TextButton(onClick = fieldsModel::close) { Text("取消") } },
            title = { Text("选择考场（${selection.cityName}）") },
            text = {
                when {
                    // Loading takes priority over an error, and the list shows only when neither
                    // applies.
                    fieldsState.isLoading -> Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = PassActiveBlue)
                    }
                    fieldsState.error != null -> Text(fieldsState.error, color = textSecondary)
                    else -> LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                        // Each row is drawn by calling fieldItem with the lazy item scope and the
                        // row index.
                        items(fieldsState.fields.size) { index -> fieldItem(this, index) }
                    }
                }
            }
        )
    }
}

// 科一/科四：理论学习入口与 VIP 学习进度。
@Composable
private fun TheoryPassPage(
    subject: String,
    driver: String,
    theoryRepository: TheoryRepository,
    loggedIn: Boolean,
    purchaseRepository: PurchaseRepository,
    onNavigate: (String) -> Unit,
) {
    // Every entry route shares this subject-and-driver query string; the history routes append a
    // mode.
    val query = "subject=$subject&driver=$driver"
    // isVip stays false when logged out, and only changes the progress heading below.
    val isVip = rememberHasVip(purchaseRepository, subject, loggedIn)
    // Each subject, driver and login combination gets its own keyed model, so logging in builds a
    // fresh model instead of reusing the logged-out one.
    val progressModel: VipLearningProgressViewModel = viewModel(
        key = "vip-progress-$subject-$driver-$loggedIn",
        factory = VipLearningProgressViewModel.factory(theoryRepository, PracticeKey(subject, driver), loggedIn)
    )
    val progressState by progressModel.state.collectAsState()
    // refresh runs once per model instance, which is again each time the key changes.
    LaunchedEffect(progressModel) { progressModel.refresh() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            PassEntryCard("顺序练习", Modifier.weight(1f), highlighted = true) { onNavigate("pages/answer/index?$query") }
            PassEntryCard("模拟考试", Modifier.weight(1f), highlighted = true) { onNavigate("pages/answer/imitate?$query") }
            PassEntryCard("仿真考试", Modifier.weight(1f), highlighted = true) { onNavigate("pages/realyExam/index?$query") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            PassEntryCard("通关技巧", Modifier.weight(1f)) { onNavigate("pages/answer/skills?$query") }
            PassEntryCard("VIP 500题", Modifier.weight(1f)) { onNavigate("pages/answer/vip500?$query") }
            PassEntryCard("考前密卷", Modifier.weight(1f)) { onNavigate("pages/answer/rareBook?$query") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            PassEntryCard("成绩排行", Modifier.weight(1f)) { onNavigate("pages/rank/boardRank?$query") }
            PassEntryCard("我的错题", Modifier.weight(1f)) { onNavigate("pages/answer/history?$query&mode=error") }
            PassEntryCard("我的收藏", Modifier.weight(1f)) { onNavigate("pages/answer/history?$query&mode=favorite") }
        }
        val progress = progressState.progress
        // Progress needs a login and a loaded value. Otherwise only a logged-in error is shown,
        // and a logged-out user sees neither.
        if (loggedIn && progress != null) {
            Surface(color = Color.White, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(if (isVip) "VIP 学习进度" else "VIP 学习进度（开通 VIP 后解锁全部内容）", color = PassInk, fontWeight = FontWeight.Bold)
                    Text("通关技巧：${progress.completedSkills}/${progress.totalSkills}", color = textSecondary, fontSize = 13.sp)
                    Text("VIP 500题：已完成 ${progress.completedVip500Sets}/5 套", color = textSecondary, fontSize = 13.sp)
                    Text("模拟考试合格：${progress.passedExams}/10 次", color = textSecondary, fontSize = 13.sp)
                    Text("考前密卷合格：${progress.passedRarePapers} 次", color = textSecondary, fontSize = 13.sp)
                }
            }
        } else if (loggedIn && progressState.error != null) {
            Text(progressState.error.orEmpty(), color = textSecondary, fontSize = 13.sp)
        }
    }
}

// 科二/科三：考场、实操首页内容。
@Composable
private fun PracticalPassPage(
    subject: String,
    selection: PracticalSelection,
    repository: PracticalRepository,
    mediaBaseUrl: String,
    onPickField: () -> Unit,
    onOpenContent: (String) -> Unit,
    onNavigate: (String) -> Unit,
) {
    // The field is read from the selection for this page's subject, so k2 and k3 keep separate
    // fields.
    val field = selection.field(subject)
    // "0" stands in for a missing field both in the model key and in the factory arguments.
    val fieldId = field?.id ?: "0"
    // Changing the driver, city or field changes the key and builds a new home model rather than
    // reloading the old one.
    val homeModel: PracticalHomeViewModel = viewModel(
        key = "practical-home-$subject-${selection.driver}-${selection.cityId}-$fieldId",
        factory = PracticalHomeViewModel.factory(repository, subject, selection.driver, selection.cityId, fieldId)
    )
    val homeState by homeModel.state.collectAsState()
    // Every non-k2 subject maps to "k3", which is used only in the share routes below.
    val km = if (subject == "k2") "k2" else "k3"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The whole card opens the picker. When no field is chosen it shows "选择考场" in the brand
        // orange.
        Surface(color = Color.White, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth().clickable(onClick = onPickField)) {
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("考场", color = PassInk, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.weight(1f))
                Text(field?.title ?: "选择考场", color = if (field == null) brandOrange else textSecondary, fontSize = 14.sp)
            }
        }
        val home = homeState.home
        // Loading comes first, then error with retry. The content shows only once home is
        // non-null; otherwise nothing appears below the card.
        when {
            homeState.isLoading -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = PassActiveBlue)
            }
            homeState.error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                Text(homeState.error.orEmpty(), color = textSecondary)
                Button(onClick = homeModel::retry) { Text("重试") }
            }
            // Each section appears only when its list is non-empty or its item is non-null.
            home != null -> {
                if (home.navigation.isNotEmpty()) {
                    PassItemSection("考场实拍", home.navigation, mediaBaseUrl) { item -> onNavigate(item.contentUrl) }
                }
                home.k2Lesson?.let { lesson ->
                    PassEntryCard(lesson.title.ifBlank { "科二课程" }, Modifier.fillMaxWidth(), highlighted = true) { onOpenContent(lesson.id) }
                }
                home.light?.let { light ->
                    PassEntryCard(light.title.ifBlank { "灯光模拟" }, Modifier.fillMaxWidth()) { onNavigate("pages/light/index?field_id=${field?.id.orEmpty()}") }
                }
                // The 陪练 card appears on the k3 page only, whether or not home has light or lesson
                // data.
                if (subject == "k3") PassEntryCard("陪练", Modifier.fillMaxWidth()) { onNavigate("pages/webview/coachWebview") }
                if (home.fieldLessons.isNotEmpty()) {
                    PassItemSection("考场课程", home.fieldLessons, mediaBaseUrl, onMore = { onNavigate("pages/lesson/list") }) { item ->
                        onNavigate("pages/index/k3Lesson?id=${item.id}&field_id=${field?.id.orEmpty()}")
                    }
                }
                if (home.projects.isNotEmpty()) {
                    PassItemSection("项目精讲", home.projects, mediaBaseUrl, onMore = { onNavigate("pages/index/share?km=$km&type=jj") }) { item ->
                        onNavigate("pages/news/index?id=${item.id}")
                    }
                }
                if (home.basics.isNotEmpty()) {
                    PassItemSection("基础操作精讲", home.basics, mediaBaseUrl, onMore = { onNavigate("pages/index/share?km=$km&type=jc") }) { item ->
                        onNavigate("pages/news/index?id=${item.id}")
                    }
                }
            }
        }
    }
}

@Composable
private fun PassItemSection(
    title: String,
    items: List<PracticalItem>,
    mediaBaseUrl: String,
    onMore: (() -> Unit)? = null,
    onItem: (PracticalItem) -> Unit,
) {
    // A white card with a title row and one clickable row per item; the row tap hands back the
    // whole item.
    Surface(color = Color.White, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(vertical = 8.dp)) {
            Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = PassInk, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.weight(1f))
                // "更多" appears only when an onMore handler is given.
                if (onMore != null) Text("更多", color = PassActiveBlue, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onMore))
            }
            items.forEach { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onItem(item) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The thumbnail and its spacer appear only when verifiedMediaUrl returns a URL
                    // for the single allowed base; otherwise the row is text only.
                    verifiedMediaUrl(item.imageUrl, listOf(mediaBaseUrl))?.let { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = item.title,
                            modifier = Modifier.size(width = 64.dp, height = 44.dp).clip(RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                    }
                    Text(
                        text = item.title,
                        modifier = Modifier.weight(1f),
                        color = PassInk,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * highlighted swaps the colours: blue background with white text, or white background with ink
 * text. maxLines = 1 keeps the cards in a row the same height.
 */
@Composable
private fun PassEntryCard(label: String, modifier: Modifier = Modifier, highlighted: Boolean = false, onClick: () -> Unit) {
    Surface(
        color = if (highlighted) PassActiveBlue else Color.White,
        shape = RoundedCornerShape(12.dp),
        modifier = modifier.clickable(onClick = onClick)
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(vertical = 18.dp, horizontal = 8.dp),
            color = if (highlighted) Color.White else PassInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}

/** Whether the logged-in learner has bought the subject's VIP, from the purchase state; false until it answers. */
@Composable
internal fun rememberHasVip(purchaseRepository: PurchaseRepository, subject: String, loggedIn: Boolean): Boolean =
    produceState(false, purchaseRepository, subject, loggedIn) {
        // When logged out, status() is never called. A thrown error or a null result gives false,
        // because only an exact true passes the check.
        value = loggedIn && runCatching { purchaseRepository.status() }.getOrNull()?.hasVip(subject) == true
    }.value
