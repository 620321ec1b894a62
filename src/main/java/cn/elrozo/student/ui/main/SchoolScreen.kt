/*
 * Builds the driving-school tab in Jetpack Compose: a city and location bar that stays on top,
 * then a scrolling page with an article strip, a banner, five menu shortcuts and a sortable, paged
 * school list. SchoolScreen gets a SchoolHomeViewModel through the viewModel factory, collects its
 * state flow, and passes the location from rememberSchoolLocationAccess to the model whenever the
 * point changes. Navigation taps leave the screen through onOpenRoute as route strings, while
 * sort, retry and load-more calls go straight to the model. School and article images are resolved
 * by verifiedMediaUrl against one shared list of base addresses. The remaining functions draw
 * stars, the diamond badge and the location dot, and format distances and star text.
 */
package cn.elrozo.student.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.elrozo.student.R
import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.school.SchoolLocationProvider
import cn.elrozo.student.data.school.SchoolRepository
import cn.elrozo.student.data.school.SchoolSort
import cn.elrozo.student.ui.school.SchoolHomeViewModel
import cn.elrozo.student.ui.school.rememberSchoolLocationAccess
import cn.elrozo.student.ui.theme.pageBackground
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.elrozo.student.ui.school.SchoolHomeUiState
import cn.elrozo.student.ui.school.SchoolLocationAccess
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.width
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import cn.elrozo.student.data.school.School
import cn.elrozo.student.ui.media.verifiedMediaUrl
import coil.compose.AsyncImage
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import cn.elrozo.student.ui.theme.textSecondary
import java.util.Locale
import kotlin.ranges.coerceIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import cn.elrozo.student.data.school.SchoolArticle

/**
 * Last entry of the base list that SchoolScreen passes to verifiedMediaUrl, after the two injected
 * bases; as a top-level public constant it is visible outside this file too.
 */
const val SCHOOL_ASSET_BASE_URL = "https://obs.school-assets.example/"

/**
 * Colours used across this file; the Years, Diamond and Rank groups each pair a pale background
 * with a darker text colour for the small badges, and the two Star colours mark lit and unlit
 * stars.
 */
private val SchoolInk = Color(0xFF09264B)
private val SchoolSubInk = Color(0xFF596B81)
private val SchoolArticleInk = Color(0xFF233A57)
private val SchoolActiveBlue = Color(0xFF245BD4)
private val SchoolDivider = Color(0xFFE9EEF4)
private val StarLitColor = Color(0xFFED9C2D)
private val StarUnlitColor = Color(0xFFDFE5ED)
private val YearsBg = Color(0xFFEDF3FA)
private val YearsFg = Color(0xFF4C617B)
private val DiamondBg = Color(0xFFFCF2DD)
private val DiamondFg = Color(0xFF80591F)
private val DiamondGem = Color(0xFFB27825)
private val PriceAccent = Color(0xFFBB4A1A)
private val RankBg = Color(0xFFFFF3E7)
private val RankFg = Color(0xFF96501D)

/**
 * Tabs drawn in the list header, left to right in this order; a sort not in this list gets no tab,
 * and while the state holds such a sort no tab is shown as selected.
 */
private val MAIN_SCHOOL_SORTS = listOf(SchoolSort.Overall, SchoolSort.Distance, SchoolSort.Price)

@Composable
fun SchoolScreen(
    contentPadding: PaddingValues,
    repository: SchoolRepository,
    selectionStore: PracticalSelectionStore,
    locationProvider: SchoolLocationProvider,
    cdnBaseUrl: String,
    mediaBaseUrl: String,
    onOpenRoute: (String) -> Unit
) {
    // 学车页 state 集中到自己的 ViewModel。
    val model: SchoolHomeViewModel = viewModel(factory = SchoolHomeViewModel.factory(repository, selectionStore))
    // collectAsState recomposes the screen on each emission, and the delegated read means every
    // use of state below sees the latest value.
    val state by model.state.collectAsState()
    // Supplies the point, status message, action label and request callback used by the top bar
    // and the distance tab. The effect below is keyed on access.point, so it runs on first
    // composition, passing null when no location is known yet, and again each time the point
    // changes.
    val access = rememberSchoolLocationAccess(locationProvider)
    // cdnBaseUrl、mediaBaseUrl 与默认资源地址，作为各图片地址的 base。
    val bases = listOf(cdnBaseUrl, mediaBaseUrl, SCHOOL_ASSET_BASE_URL)
    // 拿到坐标即交给页面 VM。
    LaunchedEffect(access.point) { model.updateLocation(access.point) }

    // contentPadding is applied on this outer column, not on the scrolling one, so the insets wrap
    // both the top bar and the scroll area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(contentPadding)
    ) {
        // 城市 + 定位栏固定在页面顶部，不随下方内容滚动。
        SchoolTopCityBar(
            title = state.cityName,
            located = access.point != null,
            hint = access.message,
            locationLabel = access.actionLabel,
            onCityClick = { onOpenRoute("native/school-city") },
            onLocationClick = access.request
        )

        // weight 占满剩余高度，内容在其中滚动。
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(pageBackground)
                .verticalScroll(rememberScrollState())
        ) {
            // 文章条、hero 与导航共用一个白卡垫起，与列表接壤。
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(bottom = 16.dp)
            ) {
                // An empty list skips the strip entirely, so no padded white band appears above
                // the banner.
                if (state.articles.isNotEmpty()) {
                    // Each tap puts the article id into the news route, e.g. id 12 opens
                    // pages/news/index?id=12.
                    ArticleStrip(
                        articles = state.articles,
                        verifiedUrls = bases,
                        onArticleClick = { id -> onOpenRoute("pages/news/index?id=$id") }
                    )
                }
                // The banner takes no data; its only input is the route it opens.
                FindSchoolHeroBanner(onClick = { onOpenRoute("pages/seekCoach/index") })

                // Each of the five entries has weight 1f, so each gets a fifth of the width left
                // after the 12dp side paddings.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 14.dp, end = 12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // All five entries pass iconSize = 50 so the icons line up in one row. Change
                    // all of them together.
                    ImageMenuItem(
                        imageId = R.drawable.school_nav_rank,
                        label = "驾校排行",
                        modifier = Modifier.weight(1f),
                        iconSize = 50,
                        onClick = { onOpenRoute("pages/rank/examRank") }
                    )
                    ImageMenuItem(
                        imageId = R.drawable.school_nav_coach,
                        label = "教练排行",
                        modifier = Modifier.weight(1f),
                        iconSize = 50,
                        onClick = { onOpenRoute("pages/rank/coachRank") }
                    )
                    ImageMenuItem(
                        imageId = R.drawable.school_nav_trial,
                        label = "免费试学",
                        modifier = Modifier.weight(1f),
                        iconSize = 50,
                        onClick = { onOpenRoute("pages/seekCoach/free") }
                    )
                    ImageMenuItem(
                        imageId = R.drawable.school_nav_demand,
                        label = "学车需求",
                        modifier = Modifier.weight(1f),
                        iconSize = 50,
                        onClick = { onOpenRoute("pages/seekCoach/studyDemand") }
                    )
                    // Adding a sixth entry with the same weight would shrink every slot to a sixth
                    // of the row.
                    ImageMenuItem(
                        imageId = R.drawable.school_nav_map,
                        label = "学车地图",
                        modifier = Modifier.weight(1f),
                        iconSize = 50,
                        onClick = { onOpenRoute("pages/seekCoach/studyMap") }
                    )
                }
            }

            // This gap shows the pageBackground colour of the scroll column between the white
            // header card and the white list surface.
            Spacer(modifier = Modifier.height(8.dp))
            // 学校列表面板。
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
                // state and access are passed already read, so the panel recomposes with the
                // screen; model is passed only for the sort, retry and load-more calls.
                SchoolListPanel(
                    model = model,
                    access = access,
                    state = state,
                    bases = bases,
                    onOpenRoute = onOpenRoute
                )
            }
        }
    }
}

// Header with the sort tabs, then the loading, error, empty or list state with its paging footer.
@Composable
private fun SchoolListPanel(
    model: SchoolHomeViewModel,
    access: SchoolLocationAccess,
    state: SchoolHomeUiState,
    bases: List<String>,
    onOpenRoute: (String) -> Unit
) {
    // The list is a plain Column, so every loaded school row is composed at once inside the
    // parent's verticalScroll, and the number of rows grows with each loaded page.
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    end = 12.dp,
                    top = 15.dp,
                    bottom = 11.dp
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "\u7cbe\u9009\u9a7e\u6821",
                color = SchoolInk,
                fontSize = 19.5.sp,
                fontWeight = FontWeight.Bold
            )
            // weight(1f) pushes the sort tabs to the right edge whatever width the title takes.
            Spacer(
                modifier = Modifier.weight(1f)
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // selected compares each entry with state.sort, so at most one tab is highlighted.
                for (sort in MAIN_SCHOOL_SORTS) {
                    val selected = state.sort == sort
                    Column(
                        modifier = (
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable {
                                    // Sorting by distance needs a location first
                                    if (sort == SchoolSort.Distance && access.point == null) {
                                        // Only a location request is made; selectSort is not
                                        // called on this tap, so the current sort stays until the
                                        // distance tab is tapped again with a point present.
                                        access.request()
                                    } else {
                                        // Any other tab, or the distance tab once a point exists,
                                        // goes straight to the model; tapping the tab that is
                                        // already selected still calls selectSort.
                                        model.selectSort(sort)
                                    }
                                }
                        )
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Colour and weight both switch on selected, so the active tab is blue and
                        // bold and the others grey and normal.
                        Text(
                            text = sort.label,
                            color = if (selected) SchoolActiveBlue else SchoolSubInk,
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                        )
                        Spacer(
                            modifier = Modifier.height(4.dp)
                        )
                        // The underline is always laid out at 16 x 2.5dp and only its colour
                        // changes, so switching tabs does not move the labels.
                        Box(
                            modifier = (
                                Modifier
                                    .size(
                                        width = 16.dp,
                                        height = 2.5.dp
                                    )
                                    .clip(CircleShape)
                                    .background(if (selected) SchoolActiveBlue else Color.Transparent)
                            )
                        )
                    }
                }
            }
        }
        // Divider under the header; the state branches below are drawn beneath it.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = SchoolDivider
        )
        // Branch order sets priority: loading wins over everything, an error replaces the list
        // only when no schools are loaded, and an empty list with no error shows the empty text.
        // With schools present, an error falls into the else branch and appears under the list.
        when {
            state.isLoading -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp),
                contentAlignment = Alignment.Center
            ) {
                // The fixed 180dp box keeps the panel from collapsing to the spinner's size while
                // loading.
                CircularProgressIndicator(
                    color = SchoolActiveBlue
                )
            }

            state.error != null && state.schools.isEmpty() -> SchoolLoadError(
                state.error ?: "",
                remember(model) {
                    // remember(model) keeps one bound reference per model instance, so
                    // SchoolLoadError receives the same onRetry object across recompositions.
                    model::refresh
                }
            )

            // Reached only when not loading and with no error, so an empty result is told apart
            // from a failed one.
            state.schools.isEmpty() -> Text(
                text = "\u6682\u65e0\u9a7e\u6821\u6570\u636e",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 42.dp),
                color = SchoolSubInk,
                textAlign = TextAlign.Center
            )

            else -> {
                // index is zero-based and passed on as index + 1. With the Overall sort, indices
                // 0, 1 and 2 give recommended = true and ranks 1, 2 and 3; under Distance or Price
                // no row gets a rank badge.
                state.schools.forEachIndexed { index, school ->
                    // The first three schools of the overall ranking are highlighted
                    val recommended = state.sort == SchoolSort.Overall && index < 3
                    // Arguments are positional: the school, its one-based rank, the image bases,
                    // the ranking flag and the click handler.
                    SchoolListItem(
                        school,
                        index + 1,
                        bases,
                        recommended,
                        {
                            // The school id is put into the detail route as its query parameter.
                            onOpenRoute("pages/coachDetail/index?id=${school.id}")
                        }
                    )
                }
                // The button shows whenever more pages exist and is disabled while a page loads,
                // so repeated taps cannot start a second loadMore from here.
                if (state.hasMore) {
                    Button(
                        onClick = remember(model) {
                            // Same stable bound reference as the retry handler, kept per model
                            // instance.
                            model::loadMore
                        },
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(18.dp),
                        enabled = !state.isLoadingMore
                    ) {
                        // The label switches with isLoadingMore, in step with the enabled flag
                        // above.
                        Text(
                            text = if (state.isLoadingMore) "\u52a0\u8f7d\u4e2d" else "\u52a0\u8f7d\u66f4\u591a"
                        )
                    }
                }
                // Reached only with schools present and no load in progress, so an error here is
                // shown as a failed load-more line under the list, with the message appended to
                // the escaped prefix.
                state.error?.let { message ->
                    Text(
                        text = "\u52a0\u8f7d\u66f4\u591a\u5931\u8d25\uff1a$message",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp),
                        color = SchoolSubInk,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

// Top city bar of the school screen: the city title, then the location status, a location label or a hint line.
@Composable
private fun SchoolTopCityBar(
    title: String,
    located: Boolean,
    hint: String?,
    locationLabel: String?,
    onCityClick: () -> Unit,
    onLocationClick: () -> Unit
) {
    // Fixed 48dp bar: the city selector sits on the left, and the location status is pushed to the
    // right by the weighted spacer.
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(Color.White)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Start padding is 0 so the title lines up with the bar's 16dp edge, while the other sides
        // widen the touch target around the rounded clip.
        Row(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onCityClick)
                .padding(start = 0.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title comes from state.cityName, so it updates when the model reports a new
            // city.
            Text(title, color = SchoolInk, fontSize = 20.5.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(5.dp))
            // 向下 V 箭头
            Canvas(Modifier.size(14.dp)) {
                // Stroke width is converted to pixels inside the draw scope so the arrow keeps the
                // same thickness at any density.
                val w = 1.8.dp.toPx()
                // Two round-capped strokes form a V: from (18%, 34%) down to the tip at (50%,
                // 68%), then up to (82%, 34%); on the 14dp canvas the tip sits about 9.5dp from
                // the top.
                drawLine(
                    SchoolInk, Offset(size.width * 0.18f, size.height * 0.34f),
                    Offset(size.width * 0.5f, size.height * 0.68f), strokeWidth = w, cap = StrokeCap.Round
                )
                drawLine(
                    SchoolInk, Offset(size.width * 0.5f, size.height * 0.68f),
                    Offset(size.width * 0.82f, size.height * 0.34f), strokeWidth = w, cap = StrokeCap.Round
                )
            }
        }
        // Pushes whichever status element follows to the right edge.
        Spacer(Modifier.weight(1f))
        // Only one right-side element is shown, chosen in this order: located text, a tappable
        // location label, or a one-line hint. With no point, a null label and a blank hint,
        // nothing is drawn there.
        if (located) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LocationPinDot(SchoolActiveBlue)
                Text("已定位", color = SchoolSubInk, fontSize = 13.5.sp)
            }
        } else if (locationLabel != null) {
            // The pill calls onLocationClick, which SchoolScreen wires to access.request, the same
            // request the distance tab makes.
            Row(
                Modifier
                    .clip(CircleShape)
                    .background(Color(0xFFF2F6FC))
                    .clickable(onClick = onLocationClick)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LocationPinDot(SchoolActiveBlue)
                Text(locationLabel, color = SchoolActiveBlue, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
            }
        } else if (!hint.isNullOrBlank()) {
            // The hint is cut to one line with an ellipsis so it cannot push the city selector off
            // the bar.
            Text(
                hint, color = SchoolSubInk, fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
        }
    }
}

@Composable
private fun LocationPinDot(color: Color) {
    // Draws a ring: a coloured disc with a radius of 34% of the smaller side, then a white disc of
    // 13% on the same centre. On the 12dp canvas that is about 4.1dp and 1.6dp, both centred at
    // 42% of the height.
    Canvas(modifier = Modifier.size(12.dp)) {
        drawCircle(
            color = color,
            radius = size.minDimension * 0.34f,
            center = Offset(size.width / 2f, size.height * 0.42f)
        )
        drawCircle(
            color = Color.White,
            radius = size.minDimension * 0.13f,
            center = Offset(size.width / 2f, size.height * 0.42f)
        )
    }
}

@Composable
private fun FindSchoolHeroBanner(onClick: () -> Unit) {
    // The Box's height comes from its text column, with a floor of 118dp. The background image
    // uses matchParentSize, which does not affect the Box's size, and ContentScale.Crop fills
    // whatever size results.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .heightIn(min = 118.dp)
            .clip(RoundedCornerShape(11.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(R.drawable.school_find_banner_bg),
            contentDescription = "帮我找驾校",
            modifier = Modifier.matchParentSize(),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop
        )
        // The text is limited to 68% of the width so it stays on the left part of the background
        // image.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.68f)
                .padding(start = 16.dp, top = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "帮我找驾校",
                    color = Color.White,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "只需几步 · 附近好驾校轻松选",
                    color = Color(0xFFEAF2FF),
                    fontSize = 11.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // White pill holding the call-to-action text; the whole banner, not just the pill, is
            // clickable.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White)
                    .padding(horizontal = 13.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "立即匹配 ›",
                    color = SchoolInk,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * One row of the school list: image, name line with badges, stars, price line and a
 * distance-or-address slot, followed by an indented divider. showRanking defaults to index <= 3
 * for callers that pass no flag, but the badge needs both showRanking and index <= 3, so index 4
 * never shows it even with showRanking = true.
 */
@Composable
fun SchoolListItem(
    school: School,
    index: Int,
    imageBases: List<String>,
    showRanking: Boolean = index <= 3,
    onClick: () -> Unit,
) {
    // 距离不在 0.01–500 km 范围内时改显示地址
    val distance = school.distanceKm
        ?.takeIf { it in 0.01..500.0 }
        ?.let(::formatDistance)
    // address holds either the formatted distance or a non-blank address. For example, distanceKm
    // 2.34 gives 2.3km, while 0.0 or 620.0 fall back to the address; with a blank address as well,
    // the slot is left out.
    val address = distance ?: school.address.takeIf { it.isNotBlank() }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The image URL goes through verifiedMediaUrl with the shared bases; the light background
        // shows behind the 88dp rounded square while loading.
        AsyncImage(
            model = verifiedMediaUrl(school.imageUrl, imageBases),
            contentDescription = school.name,
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF1F4F9)),
            contentScale = ContentScale.Crop,
        )

        // weight(1f) gives the text column all the width left after the image and the 13dp gap.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 13.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The years badge is shown only for a positive count, so zero or negative years
                // leave the name alone on its line.
                if (school.years > 0) {
                    Text(
                        text = "${school.years}年",
                        modifier = Modifier
                            .background(YearsBg, RoundedCornerShape(5.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        color = YearsFg,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
                // The name takes the remaining width and is ellipsized, so the diamond badge at
                // the end stays visible with long names.
                Text(
                    text = school.name,
                    modifier = Modifier.weight(1f),
                    color = SchoolInk,
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge is driven only by certified; vip is passed to the stars but draws
                // nothing here.
                if (school.certified) DiamondSchoolBadge()
            }

            Spacer(modifier = Modifier.height(7.dp))
            SchoolRatingStars(
                school.score,
                enabled = school.certified,
                selected = school.vip,
                starSize = 13.5.dp,
            )

            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Copying to a local val lets the null check smart-cast the price for the
                    // append below.
                    val price = school.price
                    if (price != null) {
                        Text(
                            text = buildAnnotatedString {
                                withStyle(
                                    SpanStyle(
                                        color = PriceAccent,
                                        fontSize = 15.5.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                ) {
                                    // Amount and suffix are two spans in one Text, the amount at
                                    // 15.5sp bold and the suffix at 11sp; toInt drops any
                                    // fractional part.
                                    append(price.toInt().toString())
                                }
                                withStyle(
                                    SpanStyle(
                                        color = PriceAccent,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                ) {
                                    append("元起")
                                }
                            },
                            maxLines = 1,
                        )
                    }
                    // The vehicle label is the same fixed text for every school.
                    Text(
                        text = "C1/C2 小车",
                        color = SchoolSubInk,
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                    // With the list's call, this is true only for ranks 1 to 3 under the Overall
                    // sort, e.g. index 2 shows the badge with rank 2 in its text.
                    if (showRanking && index <= 3) {
                        Text(
                            text = "综合第${index}名",
                            modifier = Modifier
                                .background(RankBg, RoundedCornerShape(5.dp))
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                            color = RankFg,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                }
                // The slot is capped at 76dp and right-aligned, so a long address is ellipsized
                // instead of squeezing the price row.
                if (address != null) {
                    Text(
                        text = address,
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .widthIn(max = 76.dp),
                        color = SchoolSubInk,
                        fontSize = 11.5.sp,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }

    // The divider starts at 117dp, the 16dp row padding plus the 88dp image plus the 13dp column
    // padding, so it lines up under the text column; it is drawn after every row, including the
    // last.
    HorizontalDivider(
        modifier = Modifier.padding(start = 117.dp, end = 16.dp),
        thickness = 0.5.dp,
        color = SchoolDivider,
    )
}

// ── 成绩星级 & 钻石驾校 ──────────────────────────────────────────

/**
 * 钻石驾校角标：钻石图形 + 圆角浅底上的"钻石驾校"文字。
 * 文字 maxLines=1，并关闭 includeFontPadding。
 */
@Composable
private fun DiamondSchoolBadge() {
    Row(
        modifier = Modifier
            .background(DiamondBg, RoundedCornerShape(5.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Five-point gem outline: a flat top from 22% to 78% of the width at 14% height, out to
        // side corners at 42% height, and down to a bottom tip at (50%, 92%).
        Canvas(modifier = Modifier.size(11.dp)) {
            val p = Path().apply {
                moveTo(size.width * 0.22f, size.height * 0.14f)
                lineTo(size.width * 0.78f, size.height * 0.14f)
                lineTo(size.width * 0.98f, size.height * 0.42f)
                lineTo(size.width * 0.50f, size.height * 0.92f)
                lineTo(size.width * 0.02f, size.height * 0.42f)
                close()
            }
            drawPath(p, color = DiamondGem)
        }
        // A fixed 12sp lineHeight with font padding turned off keeps the badge's height close to
        // the glyphs at 10.5sp.
        Text(
            text = "钻石驾校", color = DiamondFg, fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1, lineHeight = 12.sp,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}

/** 成绩星级：rating 限定在 0..5，点亮前 rating 颗 5 角星，其余为灰色。
 *  enabled 与 selected 目前不参与绘制。 */
@Composable
fun SchoolRatingStars(
    rating: Int,
    enabled: Boolean = false,
    selected: Boolean = false,
    starSize: Dp = 12.dp,
) {
    // Out-of-range ratings are clamped, so a rating of 7 lights all five stars and -1 lights none.
    val r = rating.coerceIn(0, 5)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        for (i in 0 until 5) {
            // Stars light from the left: with r = 3, slots 0, 1 and 2 are lit and 3 and 4 are
            // grey.
            val isOn = i < r
            val tint = if (isOn) StarLitColor else StarUnlitColor
            // 5 角星：外圈与内圈顶点交替，共 10 个点，从正上方开始
            Canvas(modifier = Modifier.size(starSize)) {
                val w = size.width; val h = size.height
                val path = Path().apply {
                    val cx = w / 2f; val cy = h / 2f
                    // For a 13.5dp star the outer radius is about 6.5dp and the inner about 2.7dp;
                    // a smaller inner ratio would give thinner points.
                    val outerR = minOf(w, h) * 0.48f
                    val innerR = outerR * 0.42f
                    for (k in 0 until 10) {
                        val rr = if (k % 2 == 0) outerR else innerR
                        // Angles start at -90 degrees, straight up since screen y grows downward,
                        // and step by 36 degrees, so even k are the tips at -90, -18, 54, 126 and
                        // 198 degrees and odd k are the notches between them.
                        val ang = Math.toRadians(-90.0 + k * 36.0)
                        val x = cx + (rr * kotlin.math.cos(ang)).toFloat()
                        val y = cy + (rr * kotlin.math.sin(ang)).toFloat()
                        if (k == 0) moveTo(x, y) else lineTo(x, y)
                    }
                    close()
                }
                drawPath(path, color = tint)
            }
        }
    }
}

@Composable
private fun SchoolLoadError(message: String, onRetry: () -> Unit) {
    // Centred error message with a retry button, padded like the empty-list text so both states
    // take the same height.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 42.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = textSecondary)
        Spacer(Modifier.height(10.dp))
        // onRetry is the model's refresh reference handed in by SchoolListPanel.
        Button(onClick = onRetry) { Text("重新获取") }
    }
}

// Five-slot rating: filled stars for the score, hollow stars for the rest.
fun starText(score: Int): String {
    // The result is always five characters: a score of 7 gives five filled stars and no hollow
    // ones, and -2 gives five hollow stars.
    val safe = score.coerceIn(0, 5)
    return "★".repeat(safe) + "☆".repeat((5 - safe).coerceIn(0, 5))
}

/**
 * From 100 km up, the fraction is truncated (150.7 gives 150km); below that, one decimal with
 * rounding (3.46 gives 3.5km), and 99.96 gives 100.0km because the branch is chosen before
 * rounding. Locale.CHINA keeps the decimal separator a dot whatever the device locale.
 */
fun formatDistance(distanceKm: Double): String =
    if (distanceKm >= 100.0) "${distanceKm.toInt()}km" else String.format(Locale.CHINA, "%.1fkm", distanceKm)

@Composable
private fun ArticleStrip(
    articles: List<SchoolArticle>,
    verifiedUrls: List<String>,
    onArticleClick: (String) -> Unit,
) {
    // Up to five articles share one row equally, e.g. three chips get a third of the width each; a
    // sixth switches to a horizontally scrolling LazyRow where chips take their own width.
    val compactStrip = articles.size <= 5
    if (compactStrip) {
        // 不超过 5 个时平分一行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip gets weight 1f, and the weight goes in through the chip's modifier
            // parameter.
            articles.forEach { article ->
                ArticleChip(
                    article = article,
                    verifiedUrls = verifiedUrls,
                    modifier = Modifier.weight(1f),
                    onClick = { onArticleClick(article.id) },
                )
            }
        }
    } else {
        // A horizontal LazyRow inside the vertical scroll is allowed because the two scroll on
        // different axes.
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(vertical = 10.dp),
            contentPadding = PaddingValues(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Keys are article ids, which must be distinct within the list because LazyRow does
            // not accept duplicate keys.
            items(articles, key = { it.id }) { article ->
                ArticleChip(
                    article = article,
                    verifiedUrls = verifiedUrls,
                    onClick = { onArticleClick(article.id) },
                )
            }
        }
    }
}

@Composable
fun ArticleChip(
    article: SchoolArticle,
    verifiedUrls: List<String>,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A bundled icon takes precedence; the remote image is used only when no local match is found.
    val localIcon = localArticleIconRes(article)
    Column(
        modifier = modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Local icons are drawn at 50dp as they are, while remote images are 46dp, cropped into a
        // rounded square with a placeholder background.
        if (localIcon != null) {
            Image(
                painter = painterResource(localIcon),
                contentDescription = article.title,
                modifier = Modifier.size(50.dp),
            )
        } else {
            AsyncImage(
                model = verifiedMediaUrl(article.imageUrl, verifiedUrls),
                contentDescription = article.title,
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF2F5FA)),
                contentScale = ContentScale.Crop,
            )
        }
        Spacer(Modifier.height(5.dp))
        Text(
            text = article.title,
            color = SchoolInk,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * The first matching branch wins, matched either by id or by a substring of the title. A title
 * containing both 规则 and 费用 gets the rules icon, and 体检须知 matches 体检 before the generic 须知 check
 * at the end. null sends ArticleChip to the remote image.
 */
private fun localArticleIconRes(article: SchoolArticle): Int? {
    return when {
        article.id == "701" || article.title.contains("规则") -> R.drawable.school_article_rules
        article.id == "702" || article.title.contains("流程") -> R.drawable.school_article_flow
        article.id == "703" || article.title.contains("学车须知") -> R.drawable.school_article_notice
        article.id == "704" || article.title.contains("费用") -> R.drawable.school_article_fee
        article.id == "705" || article.title.contains("体检") -> R.drawable.school_article_medical
        article.id == "706" || article.title.contains("三力") -> R.drawable.school_article_sanli
        article.title.contains("须知") -> R.drawable.school_article_notice
        else -> null
    }
}
