/*
 * Lists driving schools near the learner's current position, nearest first, with a logo, a name
 * and a distance for each. The city comes from the practical selection store, and the position
 * comes from the location access. Each time either changes and a position is known, the view model
 * is asked to load the schools for that city around that point. Its state then picks one body: a
 * location prompt, a loading line, an error with retry, an empty line or the list. Distances are
 * computed here from the learner's point with the haversine formula, so the view model's order
 * plays no part in the list's order.
 */
package cn.elrozo.student.ui.school

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import cn.elrozo.student.data.school.GeoPoint
import cn.elrozo.student.data.school.SchoolLocationProvider
import cn.elrozo.student.data.school.SchoolRepository
import cn.elrozo.student.ui.main.formatDistance
import cn.elrozo.student.ui.media.verifiedMediaUrl
import cn.elrozo.student.ui.theme.pageBackground
import cn.elrozo.student.ui.theme.textSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 学车地图：当前位置附近的驾校，按距离由近到远列出（没有地图 SDK，只列距离）。
 */
@Composable
fun SchoolMapScreen(
    repository: SchoolRepository,
    selectionStore: PracticalSelectionStore,
    locationProvider: SchoolLocationProvider,
    cdnBaseUrl: String,
    mediaBaseUrl: String,
    onBack: () -> Unit,
    onOpenCitySelect: () -> Unit,
    onOpenSchool: (String) -> Unit,
    onOpenScoreFind: () -> Unit,
) {
    // viewModel returns the instance already held by the current ViewModelStoreOwner, so the
    // factory, and the repository it captures, is used only when that instance is first created.
    val model: SchoolMapViewModel = viewModel(factory = SchoolMapViewModel.factory(repository))
    val state by model.state.collectAsState()
    // The selection starts as a default PracticalSelection() until the store emits its first
    // value. collectLatest then replaces it on every emission, and the producer restarts if a
    // different store is passed.
    val selection by produceState(PracticalSelection(), selectionStore) { selectionStore.selection.collectLatest { value = it } }
    val location = rememberSchoolLocationAccess(locationProvider)
    val mediaRoots = listOf(cdnBaseUrl, mediaBaseUrl, "https://obs.media-cdn.example/")
    BackHandler(onBack = onBack)
    // Nearby schools need a position, so the load waits for the fix.
    LaunchedEffect(selection.cityId, location.point) { location.point?.let { model.loadContext(selection.cityId, it) } }

    Column(Modifier.fillMaxSize().background(pageBackground).navigationBarsPadding()) {
        SchoolPageHeader("学车地图", selection.cityName, onBack, onOpenCitySelect)
        LazyColumn(Modifier.fillMaxSize().background(Color.White)) {
            item {
                Box(
                    Modifier.fillMaxWidth().padding(16.dp).height(80.dp).clip(RoundedCornerShape(14.dp))
                        .background(Brush.horizontalGradient(listOf(Color(0xFFDDF8FF), Color(0xFF8CE5EA))))
                        .clickable(onClick = onOpenScoreFind),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("找不到合适的？帮我选驾校", color = Color(0xFF447EFF), fontSize = 20.sp)
                }
            }
            // The point is read once into a local so that the else branch can use it as non-null.
            // The order of the cases matters: with no fix the location prompt wins even when the
            // state is still loading or holds an error.
            val point = location.point
            when {
                // A null or blank message falls back to the default prompt. The action label and
                // the request callback come from the same location access.
                point == null -> item { LocationRequired(location.message.orEmpty().ifBlank { "学车地图需要当前位置" }, location.actionLabel, location.request) }
                state.isLoading -> item { EmptyMessage("加载中") }
                state.error != null -> item { LoadError(state.error.orEmpty(), model::retry) }
                state.schools.isEmpty() -> item { EmptyMessage("附近暂无驾校") }
                else -> {
                    // Each school is paired with its distance and the pairs are sorted in
                    // ascending order. sortedBy is stable, so two schools at equal distance keep
                    // the order the state gave them. The list is rebuilt on every recomposition of
                    // this scope.
                    val nearby = state.schools.map { it to distanceKm(point, it.location) }.sortedBy { it.second }
                    // Items are keyed by school id, so ids must be unique within the list, because
                    // LazyColumn rejects duplicate keys.
                    items(nearby, key = { it.first.id }) { (school, distance) ->
                        Row(
                            Modifier.fillMaxWidth().clickable { onOpenSchool(school.id) }.padding(horizontal = 18.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AsyncImage(
                                verifiedMediaUrl(school.logoUrl, mediaRoots), school.name,
                                Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(pageBackground),
                                contentScale = ContentScale.Crop,
                            )
                            Text(
                                school.name, Modifier.weight(1f).padding(horizontal = 12.dp),
                                fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            Text(formatDistance(distance), color = textSecondary, fontSize = 13.sp)
                        }
                        // The 78 dp start inset is the row's 18 dp padding plus the 48 dp logo
                        // plus the name's 12 dp start padding, so the divider begins under the
                        // name.
                        HorizontalDivider(Modifier.padding(start = 78.dp), color = Color(0xFFF0F0F0))
                    }
                }
            }
        }
    }
}

// Great-circle distance in kilometres (haversine, mean earth radius 6371 km).
private fun distanceKm(from: GeoPoint, to: GeoPoint): Double {
    // The latitude and longitude deltas are converted to radians because kotlin.math's sin and cos
    // take radians.
    val dLat = Math.toRadians(to.latitude - from.latitude)
    val dLon = Math.toRadians(to.longitude - from.longitude)
    // a is the squared half-chord. For two points 1° of latitude apart on one meridian, dLat is
    // 0.017453, a is sin²(0.0087266), about 7.615e-5, and the result below is 2 × 6371 ×
    // 0.0087266, about 111.19 km.
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(from.latitude)) * cos(Math.toRadians(to.latitude)) * sin(dLon / 2) * sin(dLon / 2)
    // The central angle is 2·asin(√a), and scaling it by the radius gives kilometres.
    return 2 * 6371.0 * asin(sqrt(a))
}
