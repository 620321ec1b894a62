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

/**
 * Last entry of the image base list, so it comes after the two bases passed in.
 */
const val SCHOOL_ASSET_BASE_URL = "https://obs.school-assets.example/"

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
    // Each new state emission recomposes the whole screen. The top bar, article strip and list
    // panel all read the same snapshot.
    val state by model.state.collectAsState()
    // access.point is null until a position is known. The top bar's located flag is derived from
    // it, and the effect below restarts whenever it changes, so null is passed on as well.
    val access = rememberSchoolLocationAccess(locationProvider)
    // cdnBaseUrl、mediaBaseUrl 与默认资源地址，作为各图片地址的 base。
    val bases = listOf(cdnBaseUrl, mediaBaseUrl, SCHOOL_ASSET_BASE_URL)
    // 拿到坐标即交给页面 VM。
    LaunchedEffect(access.point) { model.updateLocation(access.point) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(contentPadding)
    ) {
        // 城市 + 定位栏固定在页面顶部，不随下方内容滚动。
        SchoolTopCityBar(
            cityName = state.cityName,
            located = access.point != null,
            gpsMessage = access.message,
            gpsActionLabel = access.actionLabel,
            onCityClick = { onOpenRoute("native/school-city") },
            onGpsClick = access.request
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
                // Without articles the strip is left out entirely, so the hero banner sits at the
                // top of the white card with no empty gap.
                if (state.articles.isNotEmpty()) {
                    ArticleStrip(
                        articles = state.articles,
                        bases = bases,
                        onOpenArticle = { id -> onOpenRoute("pages/news/index?id=$id") }
                    )
                }
                FindSchoolHeroBanner(onClick = { onOpenRoute("pages/seekCoach/index") })

                // The five entries each take weight 1f, so they split the row width left after the
                // 12dp side padding into equal fifths.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 14.dp, end = 12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // All five entries pass sideDp = 50 so the icons line up in one row. Change
                    // all of them together.
                    ImageMenuItem(
                        medalResId = R.drawable.school_nav_rank,
                        label = "驾校排行",
                        modifier = Modifier.weight(1f),
                        sideDp = 50,
                        onClick = { onOpenRoute("pages/rank/examRank") }
                    )
                    ImageMenuItem(
                        medalResId = R.drawable.school_nav_coach,
                        label = "教练排行",
                        modifier = Modifier.weight(1f),
                        sideDp = 50,
                        onClick = { onOpenRoute("pages/rank/coachRank") }
                    )
                    ImageMenuItem(
                        medalResId = R.drawable.school_nav_trial,
                        label = "免费试学",
                        modifier = Modifier.weight(1f),
                        sideDp = 50,
                        onClick = { onOpenRoute("pages/seekCoach/free") }
                    )
                    ImageMenuItem(
                        medalResId = R.drawable.school_nav_demand,
                        label = "学车需求",
                        modifier = Modifier.weight(1f),
                        sideDp = 50,
                        onClick = { onOpenRoute("pages/seekCoach/studyDemand") }
                    )
                    ImageMenuItem(
                        medalResId = R.drawable.school_nav_map,
                        label = "学车地图",
                        modifier = Modifier.weight(1f),
                        sideDp = 50,
                        onClick = { onOpenRoute("pages/seekCoach/studyMap") }
                    )
                }
            }

            // This gap shows the pageBackground of the scrolling column as a strip between the
            // white header card and the white list panel.
            Spacer(modifier = Modifier.height(8.dp))
            // 学校列表面板。
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
                // The panel gets the model and location access along with the state, so the list
                // can act on the same view model and location as the top bar.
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
