/*
 * Renders two screens for practical exam-field lessons. On the list screen, the field tabs and the
 * lesson rows come from a view model's state flow, and each lesson's purchase status decides
 * whether a tap opens the lesson or the buy flow. On the detail screen, the video, the collection
 * row and the road list come from another view model's state. Tapping a collection item either
 * swaps the lesson inside that model or hands its id to the caller. A remembered selectedRoad
 * holder is shared by the road items, which set it, and by the dialog, which clears it.
 */
package cn.elrozo.student.ui.practical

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.practical.PracticalField
import cn.elrozo.student.data.practical.PracticalLesson
import cn.elrozo.student.data.practical.PracticalRepository
import cn.elrozo.student.data.practical.PracticalRoad
import cn.elrozo.student.data.purchase.PurchaseRepository
import cn.elrozo.student.ui.answer.ErrorPanel
import cn.elrozo.student.ui.answer.TheoryHeader
import cn.elrozo.student.ui.media.NativeVideoPlayer
import cn.elrozo.student.ui.media.verifiedMediaUrl
import cn.elrozo.student.ui.theme.brandBlue
import cn.elrozo.student.ui.theme.pageBackground
import cn.elrozo.student.ui.theme.textSecondary
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Shared by formattedDate. DateTimeFormatter is immutable, so one top-level instance can serve
 * every row.
 */
private val DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd")

/**
 * Tapping a tab goes to model.selectField. Each change of the selected field is also reported
 * upward through onFieldSelected.
 */
@Composable
fun PracticalLessonsScreen(
    practicalRepository: PracticalRepository,
    purchaseRepository: PurchaseRepository,
    cityId: String,
    initialFieldId: String,
    mediaBaseUrl: String,
    onBack: () -> Unit,
    onFieldSelected: (PracticalField) -> Unit,
    onLesson: (String, String) -> Unit,
    onBuy: (String, String) -> Unit,
) {
    // With no key, the factory runs only when the current ViewModelStoreOwner has no instance of
    // this class yet. Later calls reuse that instance, whatever arguments are passed.
    val model: PracticalLessonsViewModel = viewModel(
        factory = PracticalLessonsViewModel.factory(practicalRepository, purchaseRepository, cityId, initialFieldId),
    )
    // The delegated read makes the screen recompose on every new state emission.
    val state by model.state.collectAsState()
    // Routes the system back gesture to the same onBack as the header.
    BackHandler(onBack = onBack)
    // Runs on first composition and again whenever the selected id changes. If no loaded field has
    // that id, as when the fields list is still empty, nothing is reported.
    LaunchedEffect(state.selectedFieldId) {
        state.fields.firstOrNull { it.id == state.selectedFieldId }?.let(onFieldSelected)
    }

    Column(Modifier.fillMaxSize().background(pageBackground).statusBarsPadding()) {
        TheoryHeader("科三真实考场", onBack)
        // Branch order sets priority: a spinner while loading hides any error, and an error hides
        // the content.
        when {
            state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // orEmpty is needed because a property read through a delegated val cannot be
            // smart-cast to non-null.
            state.error != null -> ErrorPanel(state.error.orEmpty(), model::retry)
            else -> {
                // The tabs stay visible even when the chosen field has no lessons, so the user can
                // switch away.
                PracticalLessonTabs(state.fields, state.selectedFieldId, model::selectField)
                if (state.lessons.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("当前考场暂无课程", color = textSecondary)
                    }
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(14.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Item keys are lesson ids, so ids must be unique within the list, or
                        // LazyColumn throws.
                        items(state.lessons, key = { it.id }) { lesson ->
                            val purchased = state.purchasedLessonIds.contains(lesson.id)
                            PracticalLessonRow(
                                lesson = lesson,
                                mediaBaseUrl = mediaBaseUrl,
                                purchased = purchased,
                                onClick = {
                                    if (purchased) {
                                        // Passes the screen's currently selected field id, not
                                        // anything stored on the lesson, together with the lesson
                                        // id.
                                        onLesson(lesson.id, state.selectedFieldId)
                                    } else {
                                        onBuy(lesson.id, state.selectedFieldId)
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PracticalLessonTabs(list: List<PracticalField>, selectedFieldId: String, onFieldSelected: (PracticalField) -> Unit) {
    LazyRow(
        Modifier.fillMaxWidth().background(Color.White),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        items(list, key = { it.id }) { field ->
            PracticalLessonTab(field, selectedFieldId, onFieldSelected)
        }
    }
}

@Composable
private fun PracticalLessonTab(field: PracticalField, selectedFieldId: String, onFieldSelected: (PracticalField) -> Unit) {
    // A tab counts as selected by id equality alone.
    val selected = field.id == selectedFieldId
    Column(
        modifier = Modifier
            .clickable { onFieldSelected(field) }
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = field.tag,
            fontSize = 18.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
        Spacer(Modifier.height(8.dp))
        // The underline is always laid out and only turns transparent when the tab is not
        // selected. This keeps every tab the same height, so switching tabs does not shift the
        // row.
        Box(
            Modifier
                .width(28.dp)
                .height(3.dp)
                .background(if (selected) brandBlue else Color.Transparent),
        )
    }
}

@Composable
internal fun PracticalLessonRow(lesson: PracticalLesson, mediaBaseUrl: String, purchased: Boolean, onClick: () -> Unit) {
    // The whole card is the tap target, so the buy badge has no handler of its own and triggers
    // the same onClick.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only mediaBaseUrl is supplied as the base list here. The detail video also accepts
            // the fallback base.
            AsyncImage(
                model = verifiedMediaUrl(lesson.imageUrl, listOf(mediaBaseUrl)),
                contentDescription = lesson.title,
                modifier = Modifier.size(150.dp, 92.dp),
                contentScale = ContentScale.Crop,
            )
            // weight(1f) gives the text column whatever width is left after the fixed 150dp image.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(lesson.title, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                // The date line is omitted entirely when formattedDate returns null, that is, for
                // a non-positive timestamp.
                formattedDate(lesson.updatedAtEpochSeconds)?.let { date ->
                    Text(date, color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                }
                // Modifier order matters: padding before background works as an outer margin, and
                // padding after it is the blue badge's inner spacing.
                if (!purchased) {
                    Text(
                        "购买",
                        color = Color.White,
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .background(brandBlue)
                            .padding(horizontal = 14.dp, vertical = 4.dp),
                    )
                }
            }
        }
    }
}

@Composable
fun PracticalLessonDetailScreen(
    repository: PracticalRepository,
    lessonId: String,
    fieldId: String,
    mediaBaseUrl: String,
    fallbackMediaBaseUrl: String = "",
    onBack: () -> Unit,
    onLight: (String) -> Unit,
) {
    // The key includes both ids, so each lesson/field pair gets its own instance in the same
    // owner. For example, opening lesson 7 under field 2 and then field 3 creates two separate
    // models.
    val model: PracticalLessonDetailViewModel = viewModel(
        key = "practical-lesson-$lessonId-$fieldId",
        factory = PracticalLessonDetailViewModel.factory(repository, lessonId, fieldId),
    )
    val state by model.state.collectAsState()
    // Plain remember keeps the selected road across recompositions but not across a configuration
    // change.
    val selectedRoad = remember { mutableStateOf<PracticalRoad?>(null) }
    val fallbackBases = remember(mediaBaseUrl, fallbackMediaBaseUrl) { listOf(mediaBaseUrl, fallbackMediaBaseUrl).filter { it.isNotBlank() } }
    BackHandler(onBack = onBack)
    // Copying into a local val lets the detail != null branch smart-cast detail.
    val detail = state.detail
    Column(Modifier.fillMaxSize().background(pageBackground).statusBarsPadding()) {
        TheoryHeader(detail?.title ?: "考场课程", onBack)
        when {
            state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            state.error != null -> ErrorPanel(state.error.orEmpty(), model::retry)
            // If nothing is loading, there is no error and detail is still null, only the header
            // is shown.
            detail != null -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                item {
                    NativeVideoPlayer(detail.videoUrl, fallbackBases, Modifier.fillMaxWidth().height(230.dp))
                    Text(detail.title, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth().background(Color.White).padding(16.dp))
                }
                // The separator and the collection row are separate lazy items, and both are
                // skipped together when the collection is empty.
                if (detail.collection.isNotEmpty()) {
                    item { PracticalLessonDetailSeparator() }
                    item {
                        // Type 1 switches the lesson in place, type 5 opens the light simulation.
                        PracticalLessonCollection(detail.collection, mediaBaseUrl, detail.id) { lesson ->
                            when (lesson.typeId) {
                                // Any other typeId is ignored here. PracticalLessonCollectionItem
                                // also disables clicks for such items.
                                1 -> model.selectLesson(lesson.id)
                                5 -> onLight(lesson.id)
                            }
                        }
                    }
                }
                if (detail.roads.isNotEmpty()) {
                    item { PracticalRoadSeparator() }
                    // The key joins title and image URL, so no two roads may share both, or
                    // LazyColumn throws.
                    items(detail.roads, key = { "${it.title}-${it.imageUrl}" }) { road ->
                        PracticalRoadItem(road, selectedRoad)
                    }
                }
            }
            else -> Unit
        }
    }
    // Placed outside the Column so the dialog overlays the whole screen. Both dismissing the
    // dialog and tapping the image clear the shared holder, which closes it.
    selectedRoad.value?.let { road ->
        Dialog(onDismissRequest = { selectedRoad.value = null }) {
            AsyncImage(
                model = verifiedMediaUrl(road.imageUrl, listOf(mediaBaseUrl)),
                contentDescription = road.title,
                modifier = Modifier.fillMaxWidth().clickable { selectedRoad.value = null },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@Composable
private fun PracticalLessonCollection(list: List<PracticalLesson>, mediaBaseUrl: String, currentId: String, onClick: (PracticalLesson) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(list, key = { it.id }) { lesson -> PracticalLessonCollectionItem(lesson, mediaBaseUrl, currentId, onClick) }
    }
}

@Composable
private fun PracticalLessonCollectionItem(
    lesson: PracticalLesson,
    mediaBaseUrl: String,
    currentId: String,
    onClick: (PracticalLesson) -> Unit,
) {
    // Must match the typeIds handled in the detail screen's callback. Items of other types are
    // still drawn but cannot be tapped.
    val enabled = lesson.typeId == 1 || lesson.typeId == 5
    Column(
        modifier = Modifier
            .width(150.dp)
            .clickable(enabled = enabled) { onClick(lesson) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AsyncImage(
            model = verifiedMediaUrl(lesson.imageUrl, listOf(mediaBaseUrl)),
            contentDescription = lesson.title,
            modifier = Modifier
                .fillMaxWidth()
                .height(82.dp)
                .background(Color.LightGray),
            contentScale = ContentScale.Crop,
        )
        Text(
            text = lesson.title,
            modifier = Modifier.padding(top = 6.dp),
            color = if (lesson.id == currentId) brandBlue else Color.Unspecified,
            maxLines = 2,
        )
    }
}

@Composable
private fun PracticalRoadItem(
    road: PracticalRoad,
    selectedRoad: MutableState<PracticalRoad?>,
) {
    // The first padding is an outer margin outside the blue area. clickable comes after
    // background, so the tap area is the blue block including the inner 12dp padding.
    Text(
        text = road.title,
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .fillMaxWidth()
            .background(brandBlue)
            .clickable { selectedRoad.value = road }
            .padding(12.dp),
        color = Color.White,
    )
}

@Composable
private fun PracticalLessonDetailSeparator() {
    SectionTitle("合集列表")
}

@Composable
private fun PracticalRoadSeparator() {
    SectionTitle("考场路线图")
}

/**
 * Full-width bold heading, used for both detail-screen section separators.
 */
@Composable
internal fun SectionTitle(title: String) {
    Text(
        title,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Returns null for zero or negative input. Otherwise the date is taken in the device's default
 * zone, so 86400 gives "1970-01-02" in UTC but "1970-01-01" at UTC-5.
 */
private fun formattedDate(epochSeconds: Long): String? {
    if (epochSeconds <= 0L) return null
    return DATE_FORMATTER.format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()))
}
