/*
 * Shows a city picker for the practical selection: a two-pane list of provinces and their cities,
 * plus a search field that switches to one flat list of matching cities. SchoolCityViewModel
 * supplies the loading, error, province and selected-province state. The screen feeds it the city
 * id stored in PracticalSelectionStore, and the view model's selected province then sets the right
 * pane and the province list's scroll position. Tapping a city runs the save handler in a
 * coroutine and blocks further taps until it finishes. On success the screen navigates back; on
 * failure it shows an error banner and stays open.
 */
package cn.elrozo.student.ui.school

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.school.SchoolCity
import cn.elrozo.student.data.school.SchoolRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.theme.brandOrange
import cn.elrozo.student.ui.theme.pageBackground
import cn.elrozo.student.ui.theme.textSecondary
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * When onCitySelected is supplied, it replaces the store write. It may suspend or throw, and any
 * exception it throws appears as the banner text instead of closing the screen.
 */
@Composable
fun SchoolCityScreen(
    repository: SchoolRepository,
    selectionStore: PracticalSelectionStore,
    onBack: () -> Unit,
    onCitySelected: (suspend (SchoolCity) -> Unit)? = null,
) {
    // The factory receives the repository so the view model can load provinces; viewModel() reuses
    // an existing instance for this owner instead of building a new one.
    val viewModel: SchoolCityViewModel = viewModel(factory = SchoolCityViewModel.factory(repository))
    val state by viewModel.state.collectAsState()
    // Until the store emits, selection is a default PracticalSelection(); collection restarts if a
    // different selectionStore is passed in.
    val selection by produceState(PracticalSelection(), selectionStore) {
        selectionStore.selection.collectLatest { value = it }
    }
    val scope = rememberCoroutineScope()
    // Non-null while a save is running; every city row checks it to disable clicks, so only one
    // save runs at a time.
    var savingId by remember { mutableStateOf<String?>(null) }
    // Message from the last failed save; it is cleared as soon as another city is tapped.
    var savingError by remember { mutableStateOf<String?>(null) }
    // Any non-blank value switches the body from the two-pane browser to the search results.
    var query by remember { mutableStateOf("") }
    // Without a caller-supplied handler, the chosen city is stored in the selection store.
    val saveCity: suspend (SchoolCity) -> Unit = onCitySelected
        ?: remember<suspend (SchoolCity) -> Unit>(selectionStore) {
            { city: SchoolCity ->
                selectionStore.selectCity(city.id, city.name)
            }
        }

    // Hoisted so the effect keyed on selectedProvinceId can scroll the province pane.
    val provinceListState = rememberLazyListState()
    BackHandler(onBack = onBack)

    // Keyed on both values so the view model is asked again once provinces finish loading; a
    // stored cityId that arrives before the data would otherwise never be matched.
    LaunchedEffect(state.provinces, selection.cityId) {
        viewModel.showCity(selection.cityId)
    }
    // indexOfFirst returns -1 when no province is selected or the id is not in the list, and then
    // nothing scrolls; if the third province is selected, it scrolls to index 2.
    LaunchedEffect(state.selectedProvinceId) {
        val index = state.provinces.indexOfFirst { it.id == state.selectedProvinceId }
        if (index >= 0) provinceListState.scrollToItem(index)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(pageBackground)
            .navigationBarsPadding(),
    ) {
        UniNavigationBar(title = "选择城市", onBack = onBack)
        // Loading is checked before error, so a retry in progress hides the old error message.
        when {
            state.isLoading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = brandOrange)
                }
            }

            state.error != null -> {
                Column(
                    Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // state is a delegated property, so the null check above does not smart-cast
                    // error; orEmpty supplies the non-null String.
                    Text(
                        state.error.orEmpty(),
                        color = textSecondary,
                        modifier = Modifier.padding(top = 80.dp, bottom = 12.dp),
                    )
                    Button(onClick = viewModel::retry) {
                        Text("重试")
                    }
                }
            }

            else -> {
                Column(Modifier.fillMaxSize()) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .background(Color.White)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    ) {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it.take(24) },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("搜索城市") },
                            singleLine = true,
                            shape = RoundedCornerShape(24.dp),
                        )
                    }
                    HorizontalDivider(color = Color(0xFFEEEEEE), thickness = 0.5.dp)
                    // The banner sits above both the browse panes and the search results, so a
                    // failure in either mode stays visible.
                    savingError?.let {
                        Text(
                            it,
                            color = Color(0xFFD93025),
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFFFFF3F0))
                                .padding(horizontal = 18.dp, vertical = 10.dp),
                        )
                    }
                    // A query made only of spaces counts as empty and keeps the browse view.
                    if (query.trim().isBlank()) {
                        // Falls back to the first province when nothing is selected or the id is
                        // unknown; with no provinces it is null and the city pane stays empty.
                        val activeProvince = state.provinces.firstOrNull { it.id == state.selectedProvinceId }
                            ?: state.provinces.firstOrNull()
                        // weight(1f) gives the Row the height left under the search box and
                        // banner; the two panes split its width 38 to 62.
                        Row(Modifier.fillMaxWidth().weight(1f)) {
                        LazyColumn(
                            Modifier
                                .weight(0.38f)
                                .fillMaxHeight()
                                .background(pageBackground),
                            state = provinceListState,
                        ) {
                            // LazyColumn keys must be unique, so province ids must not repeat
                            // within the list.
                            items(state.provinces, key = { it.id }) { p ->
                                Text(
                                    p.name,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Choosing a province only changes the view model's
                                            // selection; nothing is saved until a city is tapped.
                                            viewModel.selectProvince(p.id)
                                        }
                                        .padding(16.dp),
                                )
                            }
                        }
                        LazyColumn(
                            Modifier
                                .weight(0.62f)
                                .fillMaxHeight()
                                .background(Color.White),
                        ) {
                            // Recomputed on each composition from activeProvince, so the pane
                            // follows the province chosen on the left.
                            val children = activeProvince?.cities ?: emptyList()
                            items(children, key = { it.id }) { c ->
                                Text(
                                    c.name,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(enabled = savingId == null) {
                                            // The old error is cleared and savingId is set before
                                            // the coroutine starts, so a second tap is already
                                            // disabled while the save runs.
                                            savingError = null
                                            savingId = c.id
                                            // The scope comes from rememberCoroutineScope, so the
                                            // save is cancelled if the screen leaves composition.
                                            scope.launch {
                                                runCatching {
                                                    saveCity(c)
                                                }.onSuccess {
                                                    savingId = null
                                                    // savingId is reset before navigating back, so the
                                                    // screen is not left in a blocked state if it stays
                                                    // shown.
                                                    onBack()
                                                }.onFailure { error ->
                                                    savingId = null
                                                    // An exception with no message falls back to the
                                                    // fixed retry prompt.
                                                    savingError = error.message
                                                        ?: "城市未保存，请重新选择。"
                                                }
                                            }
                                        }
                                        .padding(16.dp),
                                )
                            }
                        }
                        }
                    } else {
                        // The query is trimmed so leading or trailing spaces do not stop a match.
                        val keyword = query.trim()
                        // Searches cities of every province, not just the selected one, using a
                        // case-insensitive substring match; the order follows province order, then
                        // city order.
                        val matches = state.provinces
                            .flatMap { it.cities }
                            .filter { it.name.contains(keyword, ignoreCase = true) }
                        LazyColumn(
                            Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .background(Color.White),
                        ) {
                            // An empty match list shows a single placeholder row instead of a
                            // blank pane.
                            if (matches.isEmpty()) {
                                item {
                                    Text("没有找到匹配城市")
                                }
                            } else {
                                // These rows share savingId and savingError with the browse pane,
                                // so the same one-save-at-a-time rule and error banner apply here.
                                items(matches, key = { it.id }) { c ->
                                    Text(
                                        c.name,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable(enabled = savingId == null) {
                                                savingError = null
                                                savingId = c.id
                                                scope.launch {
                                                    runCatching {
                                                        saveCity(c)
                                                    }.onSuccess {
                                                        savingId = null
                                                        onBack()
                                                    }.onFailure { error ->
                                                        savingId = null
                                                        savingError = error.message
                                                            ?: "城市未保存，请重新选择。"
                                                    }
                                                }
                                            }
                                            .padding(16.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
