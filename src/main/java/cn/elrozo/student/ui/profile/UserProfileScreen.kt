/*
 * Renders the signed-in user's profile page from the session's stored user JSON and lets the user
 * change nickname, gender, city and bound school. The nickname and gender go through the view
 * model. The city and school pickers load lists from the school repository into local state and
 * then save through the user repository or a server bind. After a successful city or school save,
 * the matching local store is updated. Three flags, pickerType, pickerLoading and saving, are
 * shared by the open and confirm paths and keep a picker from reopening or confirming while a load
 * or save is in flight. The rows show values parsed from the JSON, so they change only when the
 * caller passes a session with different user JSON.
 */
package cn.elrozo.student.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.R
import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.school.SchoolBinding
import cn.elrozo.student.data.school.SchoolProvince
import cn.elrozo.student.data.school.SchoolRepository
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.data.session.SessionStore
import cn.elrozo.student.data.session.withBoundSchool
import cn.elrozo.student.data.user.UserRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.theme.pageBackground
import cn.elrozo.student.ui.theme.textSecondary
import coil.compose.AsyncImage
import com.google.gson.JsonParser
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileScreen(
    session: AuthSession,
    fallbackCityId: String,
    fallbackCityName: String,
    repository: UserRepository,
    schoolRepository: SchoolRepository,
    sessionStore: SessionStore,
    selectionStore: PracticalSelectionStore,
    onBack: () -> Unit
) {
    // Parsed once per distinct user JSON and fallback pair. A missing city falls back to the given
    // city. A parse failure yields an empty profile that keeps only the fallback city name.
    val initial = remember(session.userJson, fallbackCityId, fallbackCityName) {
        parseUserProfile(session.userJson, fallbackCityId, fallbackCityName)
    }
    // The view model is built by the factory around the given repository; its state carries the
    // busy flag and the toast message used below.
    val viewModel: UserProfileViewModel = viewModel(factory = UserProfileViewModel.factory(repository))
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the user JSON so the text field resets to the stored nickname whenever a new
    // session arrives, discarding unsaved edits.
    var nickname by remember(session.userJson) { mutableStateOf(initial.nickname) }
    // Set when the field gains focus, so the focus-loss save fires only after the user has
    // actually been in the field and not on the first focus event Compose reports.
    var nicknameEdited by remember { mutableStateOf(false) }
    var genderSheet by remember { mutableStateOf(false) }
    // Keyed on the stored gender so a new session resets the pending choice in the sheet.
    var genderValue by remember(initial.gender) { mutableStateOf(initial.gender) }
    // Null means no picker sheet is shown; a non-null value picks which list the single sheet
    // displays.
    var pickerType by remember { mutableStateOf<ProfilePicker?>(null) }
    // pickerLoading blocks confirming and reopening while a list request runs; saving blocks
    // dismissing, cancelling and reopening while a save runs.
    var pickerLoading by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var provinces by remember { mutableStateOf<List<SchoolProvince>>(emptyList()) }
    // An empty string stands for no selection here and in the two ids below; the sheet then
    // resolves to the first province or to nothing.
    var selectedProvinceId by remember { mutableStateOf("") }
    var selectedCityId by remember { mutableStateOf("") }
    var schools by remember { mutableStateOf<List<SchoolBinding>>(emptyList()) }
    var selectedSchoolId by remember(initial.schoolId) { mutableStateOf(initial.schoolId) }
    val focusManager = LocalFocusManager.current

    // Trims before comparing, so an edit of "  Tom " against a stored "Tom" sends nothing, and a
    // blank field never clears the nickname.
    fun saveNicknameIfChanged() {
        val value = nickname.trim()
        if (value.isNotBlank() && value != initial.nickname) {
            viewModel.saveNickname(value)
        }
    }
    // Both the system back gesture and the navigation bar arrow come through here, so a pending
    // nickname edit is submitted before leaving.
    fun back() {
        saveNicknameIfChanged()
        onBack()
    }

    // The sheet is shown right away with the loading title, and the lists fill in when the request
    // returns.
    fun openCityPicker() {
        if (pickerLoading || saving) return
        pickerType = ProfilePicker.City
        pickerLoading = true
        scope.launch {
            runCatching { schoolRepository.cities() }
                .onSuccess { list ->
                    provinces = list
                    // The ifBlank matters only when parsing failed, because the parsed city
                    // already falls back to the same id.
                    val activeCity = initial.cityId.ifBlank { fallbackCityId }
                    // Prefers the province that contains the active city and otherwise the first
                    // province. With an empty list both ids end up empty, so confirm stays
                    // disabled.
                    val province = list.firstOrNull { item -> item.cities.any { city -> city.id == activeCity } }
                        ?: list.firstOrNull()
                    selectedProvinceId = province?.id ?: ""
                    selectedCityId = (province?.cities?.firstOrNull { city -> city.id == activeCity }
                        ?: province?.cities?.firstOrNull())?.id ?: ""
                }
                .onFailure {
                    // A failed load closes the sheet, leaving no empty picker open.
                    pickerType = null
                    showError(context, it, "城市列表加载失败")
                }
            // Runs after either outcome, so the sheet's title and confirm button leave the loading
            // state even on failure.
            pickerLoading = false
        }
    }

    fun openSchoolPicker() {
        if (pickerLoading || saving) return
        // The school list is per city; with neither a stored nor a fallback city the user only
        // gets a toast and no sheet opens.
        val cityId = initial.cityId.ifBlank { fallbackCityId }
        if (cityId.isBlank()) {
            Toast.makeText(context, "请选择城市", Toast.LENGTH_SHORT).show()
            return
        }
        pickerType = ProfilePicker.School
        pickerLoading = true
        // Cleared before the request so a list loaded for an earlier opening is not shown while
        // the new one loads.
        schools = emptyList()
        scope.launch {
            runCatching { schoolRepository.bindingSchools(cityId) }
                .onSuccess { list ->
                    schools = list
                    // Keeps the current school selected if the new list still contains it;
                    // otherwise it selects the first school, or nothing when the list is empty.
                    selectedSchoolId = initial.schoolId.takeIf { id -> list.any { school -> school.id == id } }
                        ?: list.firstOrNull()?.id ?: ""
                }
                .onFailure {
                    pickerType = null
                    showError(context, it, "驾校列表加载失败")
                }
            pickerLoading = false
        }
    }

    BackHandler(onBack = ::back)
    // Keyed on the message text, so the same message twice in a row shows only one toast.
    LaunchedEffect(state.message) {
        if (state.message.isNotBlank()) Toast.makeText(context, state.message, Toast.LENGTH_SHORT).show()
    }

    Column(Modifier.fillMaxSize().background(pageBackground).navigationBarsPadding()) {
        UniNavigationBar(title = "个人资料", onBack = ::back)
        // Takes the height left under the navigation bar so the list scrolls within it.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            item {
                Spacer(Modifier.height(10.dp))
            }
            item {
                Row(
                    Modifier.fillMaxWidth().height(88.dp).background(Color.White)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("头像", Modifier.weight(1f), fontSize = 16.sp)
                    // The default avatar drawable covers loading, load failure and a null model.
                    AsyncImage(
                        model = initial.avatar,
                        contentDescription = "头像",
                        modifier = Modifier.size(60.dp).clip(CircleShape),
                        placeholder = painterResource(R.drawable.profile_default_avatar),
                        error = painterResource(R.drawable.profile_default_avatar),
                        fallback = painterResource(R.drawable.profile_default_avatar),
                        contentScale = ContentScale.Crop
                    )
                }
                HorizontalDivider(color = Color(0xFFF0F0F0))
                Row(
                    Modifier.fillMaxWidth().height(52.dp).background(Color.White)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("昵称", Modifier.weight(1f), fontSize = 16.sp)
                    // Input is cut to 32 characters as it is typed, so a longer paste keeps only
                    // its first 32.
                    BasicTextField(
                        value = nickname,
                        onValueChange = {
                            nickname = it.take(32)
                        },
                        modifier = Modifier.weight(1f).onFocusChanged { focus ->
                            if (focus.isFocused) {
                                // Focus loss after this saves the trimmed nickname when it is
                                // non-blank and differs from the stored one, then clears the flag
                                // so the same blur does not save twice.
                                nicknameEdited = true
                            } else if (nicknameEdited && nickname.trim().isNotBlank() && nickname.trim() != initial.nickname) {
                                nicknameEdited = false
                                viewModel.saveNickname(nickname.trim())
                            }
                        },
                        enabled = !state.isWorking,
                        textStyle = TextStyle(Color(0xFF111111), 16.sp, textAlign = TextAlign.End),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                        singleLine = true
                    )
                }
                HorizontalDivider(color = Color(0xFFF0F0F0))
                // Each opening starts from the stored gender, so a choice made before an earlier
                // cancel does not carry over.
                ProfileRow("性别", initial.genderName) {
                    genderValue = initial.gender
                    genderSheet = true
                }
                ProfileRow("城市", initial.cityName.ifBlank { fallbackCityName }, ::openCityPicker)
                // An unbound school shows a prompt in place of a name.
                ProfileRow("驾校", initial.schoolName.ifBlank { "绑定驾校" }, ::openSchoolPicker)
            }
        }
    }

    if (genderSheet) {
        // Swiping or tapping outside is ignored while the view model is working.
        ModalBottomSheet(onDismissRequest = { if (!state.isWorking) genderSheet = false }, containerColor = Color.White) {
            Row(Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text("取消", color = Color(0xFF909399), fontSize = 15.sp, modifier = Modifier.clickable(enabled = !state.isWorking) { genderSheet = false })
                Text("请选择", color = Color(0xFF303133), fontSize = 16.sp)
                // Closes the sheet first, then saves the pending value, which may equal the stored
                // one.
                Text("确定", color = Color(0xFF2979FF), fontSize = 15.sp, modifier = Modifier.clickable(enabled = !state.isWorking) { genderSheet = false; viewModel.saveGender(genderValue) })
            }
            HorizontalDivider(color = Color(0xFFF0F0F0))
            // Gender codes are 0, 1 and 2; the parser maps a missing or non-numeric gender to 0,
            // the unselected entry.
            listOf(0 to "未选择", 1 to "男", 2 to "女").forEach { (value, label) ->
                Text(
                    label,
                    Modifier.fillMaxWidth().background(if (genderValue == value) Color(0xFFF6F7F9) else Color.White)
                        .clickable(enabled = !state.isWorking) { genderValue = value }
                        .padding(vertical = 15.dp),
                    color = if (genderValue == value) Color(0xFF2979FF) else Color(0xFF303133),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.height(20.dp))
        }
    }

    // The province falls back to the first one when the selected id is unknown. The city and
    // school resolve to null when their ids are not in the current lists, which disables confirm.
    pickerType?.let { picker ->
        val province = provinces.firstOrNull { it.id == selectedProvinceId } ?: provinces.firstOrNull()
        val city = province?.cities?.firstOrNull { it.id == selectedCityId }
        val school = schools.firstOrNull { it.id == selectedSchoolId }
        val provinceState = rememberLazyListState()
        val cityState = rememberLazyListState()
        val schoolState = rememberLazyListState()
        // Scrolls the selected province into view once the list arrives or the selection changes;
        // an index of -1 (not found) is skipped.
        LaunchedEffect(picker, provinces, selectedProvinceId) {
            if (picker == ProfilePicker.City) provinces.indexOfFirst { it.id == selectedProvinceId }.takeIf { it >= 0 }?.let { provinceState.scrollToItem(it) }
        }
        // Keyed on both ids, so picking another province scrolls its city column to the newly
        // selected city.
        LaunchedEffect(picker, selectedProvinceId, selectedCityId) {
            if (picker == ProfilePicker.City) province?.cities?.indexOfFirst { it.id == selectedCityId }?.takeIf { it >= 0 }?.let { cityState.scrollToItem(it) }
        }
        LaunchedEffect(picker, schools, selectedSchoolId) {
            if (picker == ProfilePicker.School) schools.indexOfFirst { it.id == selectedSchoolId }.takeIf { it >= 0 }?.let { schoolState.scrollToItem(it) }
        }
        // Dismissal is refused while a save runs, so the result handlers below still find the
        // sheet open.
        ModalBottomSheet(onDismissRequest = { if (!saving) pickerType = null }, containerColor = Color.White) {
            Row(Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text("取消", color = Color(0xFF909399), fontSize = 15.sp, modifier = Modifier.clickable(enabled = !saving) { pickerType = null })
                Text(if (pickerLoading) "加载中…" else "请选择", color = Color(0xFF303133), fontSize = 16.sp)
                Text(
                    if (saving) "保存中…" else "确定",
                    color = if (!pickerLoading && !saving && (if (picker == ProfilePicker.City) city != null else school != null)) Color(0xFF2979FF) else Color(0xFFC0C4CC),
                    fontSize = 15.sp,
                    modifier = Modifier.clickable(enabled = !pickerLoading && !saving && (if (picker == ProfilePicker.City) city != null else school != null)) {
                        // Set before the coroutine starts, so a second tap in the same frame
                        // already sees the button disabled.
                        saving = true
                        scope.launch {
                            if (picker == ProfilePicker.City && city != null) {
                                // The city path runs only when a city resolved. For the school
                                // picker city is null, so control falls to the school branch.
                                runCatching { repository.updateCity(city.id, city.name) }
                                    .onSuccess {
                                        // updateCity has already written the city into the stored
                                        // session. The local selection follows only after that
                                        // update succeeds. The sheet closes either way.
                                        runCatching { selectionStore.selectCity(city.id, city.name) }
                                        pickerType = null
                                    }
                                    .onFailure { showError(context, it, "保存失败") }
                            } else if (school != null) {
                                // Binding is done on the server first; the local session is
                                // touched only after it succeeds.
                                runCatching { schoolRepository.bindSchool(school.id) }
                                    .onSuccess {
                                        // The stored session takes the bound school only after the
                                        // server bind succeeds.
                                        runCatching {
                                            // Writes the bound school into the stored session only
                                            // when one exists; a failing store write is swallowed
                                            // and the sheet still closes.
                                            sessionStore.current()?.let { sessionStore.save(it.withBoundSchool(school.id, school.name)) }
                                        }
                                        pickerType = null
                                    }
                                    .onFailure { showError(context, it, "绑定失败") }
                            }
                            // Cleared after both success and failure. On failure the sheet stays
                            // open with the toast, so the user can retry or cancel.
                            saving = false
                        }
                    }
                )
            }
            HorizontalDivider(color = Color(0xFFF0F0F0))
            if (picker == ProfilePicker.City) {
                // Provinces on the left and cities of the resolved province on the right, split by
                // a one-dp rule.
                Row(Modifier.fillMaxWidth().height(260.dp)) {
                    LazyColumn(Modifier.weight(1f), state = provinceState) {
                        items(provinces.size) { index ->
                            val item = provinces[index]
                            // Picking a province moves the city selection to that province's first
                            // city, or to none if it has no cities.
                            PickerOption(item.name, item.id == province?.id) { selectedProvinceId = item.id; selectedCityId = item.cities.firstOrNull()?.id ?: "" }
                        }
                    }
                    Box(Modifier.size(1.dp, 260.dp).background(Color(0xFFF0F0F0)))
                    LazyColumn(Modifier.weight(1f), state = cityState) {
                        val cities = province?.cities ?: emptyList()
                        items(cities.size) { index ->
                            val item = cities[index]
                            PickerOption(item.name, item.id == selectedCityId) { selectedCityId = item.id }
                        }
                    }
                }
            } else {
                LazyColumn(Modifier.fillMaxWidth().height(260.dp), state = schoolState) {
                    // The empty-list text waits until loading ends, so it does not flash while the
                    // request is still running.
                    if (!pickerLoading && schools.isEmpty()) item { Text("暂无驾校", Modifier.padding(16.dp)) }
                    items(schools.size) { index ->
                        val item = schools[index]
                        PickerOption(item.name, item.id == selectedSchoolId) { selectedSchoolId = item.id }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

// Shows the error's own message, or the fallback text when it has none
internal fun showError(context: Context, error: Throwable, fallback: String) {
    // A null or blank message both lead to the fallback text.
    val message = error.message ?: ""
    Toast.makeText(context, message.ifBlank { fallback }, Toast.LENGTH_SHORT).show()
}

/**
 * One tappable row with a label, a secondary value and a drawn chevron, followed by a divider. The
 * whole row, padding included, takes the click.
 */
@Composable
private fun ProfileRow(label: String, value: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(52.dp).background(Color.White).clickable(onClick = onClick).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 16.sp)
        Text(value, color = textSecondary, fontSize = 15.sp)
        Spacer(Modifier.size(8.dp, 1.dp))
        // Right-pointing chevron
        Canvas(Modifier.size(7.dp, 13.dp)) {
            // Only the stroke's width in pixels is used, passed to both drawLine calls.
            val stroke = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round)
            // The two lines meet at the right edge's midpoint: top-left to middle-right, then back
            // to bottom-left, forming a ">" shape.
            drawLine(Color(0xFF94A3B8), Offset(0f, 0f), Offset(size.width, size.height / 2f), stroke.width, StrokeCap.Round)
            drawLine(Color(0xFF94A3B8), Offset(size.width, size.height / 2f), Offset(0f, size.height), stroke.width, StrokeCap.Round)
        }
    }
    HorizontalDivider(color = Color(0xFFF0F0F0))
}

/**
 * A centred picker entry that is highlighted when selected; the sheets above use it for every
 * province, city and school.
 */
@Composable
private fun PickerOption(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.fillMaxWidth().background(if (selected) Color(0xFFF6F7F9) else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 15.dp),
        color = if (selected) Color(0xFF2979FF) else Color(0xFF303133),
        fontSize = 16.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * Any failure in parsing, a non-object root or a non-string field ends in the getOrElse profile.
 * That profile keeps the fallback city name but leaves the city id empty, which is why the picker
 * code applies its own fallback id.
 */
private fun parseUserProfile(userJson: String, fallbackCityId: String, fallbackCityName: String): UserProfile = runCatching {
    val json = JsonParser.parseString(userJson).asJsonObject
    // Missing keys and JSON nulls both become an empty string. A nested object or array makes
    // asString throw, which the outer runCatching catches.
    fun text(key: String) = json.get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
    // A gender of "2" becomes 2 and a gender of "x" becomes 0. City id and city name each fall
    // back on their own, so a JSON with an id but no name shows the fallback name.
    UserProfile(
        nickname = text("nickname"),
        avatar = text("head_portrait"),
        gender = text("gender").toIntOrNull() ?: 0,
        cityId = text("city").ifBlank { fallbackCityId },
        cityName = text("city_name").ifBlank { fallbackCityName },
        schoolId = text("school_id"),
        schoolName = text("school_name")
    )
}.getOrElse { UserProfile("", "", 0, "", fallbackCityName, "", "") }
