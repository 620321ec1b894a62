/*
 * Shows a full-screen form where the user picks one vehicle type and one study subject, then
 * submits both through StudySelectionViewModel. The picks start from the passed PracticalSelection
 * and live as local Compose state until Submit is pressed. The view model's state flow drives the
 * rest of the screen: it disables every option and the button while a submit runs, shows a status
 * or error message, and calls onCompleted once it reports completion. The two option grids come
 * from the fixed lists at the end of the file and are laid out two per row.
 */
package cn.elrozo.student.ui.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.elrozo.student.R
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.user.UserRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.theme.brandBlue
import cn.elrozo.student.ui.theme.brandOrange

@Composable
fun StudySelectionScreen(
    selection: PracticalSelection,
    isFirstSetup: Boolean,
    repository: UserRepository,
    selectionStore: PracticalSelectionStore,
    onBack: () -> Unit,
    onCompleted: () -> Unit,
) {
    // Keyed remember resets the local pick to the new value whenever the caller passes a selection
    // with a different driver, but keeps the user's pick across ordinary recompositions. The
    // subject below works the same way.
    var driver by remember(selection.driver) { mutableStateOf(selection.driver) }
    var subject by remember(selection.studySubject) { mutableStateOf(selection.studySubject) }
    // The factory hands the repository and store to the view model. Compose's viewModel() reuses
    // an existing instance in the same owner, so these arguments only matter the first time it is
    // created.
    val viewModel: StudySelectionViewModel = viewModel(
        factory = StudySelectionViewModel.factory(repository, selectionStore),
    )
    // Every field read below (isWorking, message, isError, completed) comes from this one
    // collected snapshot, so any state change recomposes the whole screen.
    val state by viewModel.state.collectAsState()
    // The system back gesture is swallowed while a submit is running, so the user cannot leave
    // mid-request through it.
    BackHandler { if (!state.isWorking) onBack() }
    // Keying on completed makes the effect rerun only when that flag flips. onCompleted fires once
    // when it becomes true, not on every recomposition.
    LaunchedEffect(state.completed) {
        if (state.completed) onCompleted()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .navigationBarsPadding(),
    ) {
        UniNavigationBar(title = "选择车型与科目", onBack = onBack)
        // weight(1f) lets this inner column take all height left under the navigation bar, which
        // the later weighted Spacer needs to push the button to the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(22.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(width = 3.dp, height = 18.dp)
                        .background(brandBlue, RoundedCornerShape(2.dp)),
                )
                Spacer(Modifier.size(8.dp))
                Text(text = "请选择车型", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(14.dp))
            // chunked(2) turns the four driver options into two rows of two. A trailing single
            // item would get a row alone at half width, because each cell is weighted 1f.
            driverOptions.chunked(2).forEach { rowOptions ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Selection is a plain key comparison against the local driver string. Tapping
                    // only updates local state and nothing is saved until Submit.
                    rowOptions.forEach { option ->
                        DriverOption(
                            option = option,
                            selected = driver == option.key,
                            enabled = !state.isWorking,
                            modifier = Modifier.weight(1f),
                            onClick = { driver = option.key },
                        )
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(width = 3.dp, height = 18.dp)
                        .background(brandBlue, RoundedCornerShape(2.dp)),
                )
                Spacer(Modifier.size(8.dp))
                Text(text = "请选择科目", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(14.dp))
            // forEachIndexed is used only so the 12dp gap goes between rows and not above the
            // first one.
            subjectOptions.chunked(2).forEachIndexed { index, rowOptions ->
                if (index > 0) Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowOptions.forEach { option ->
                        SubjectOption(
                            option = option,
                            selected = subject == option.key,
                            enabled = !state.isWorking,
                            modifier = Modifier.weight(1f),
                            onClick = { subject = option.key },
                        )
                    }
                }
            }
            // A blank message hides the line completely. When shown, isError picks red, otherwise
            // the brand orange is used for non-error notices.
            if (state.message.isNotBlank()) {
                Text(
                    text = state.message,
                    modifier = Modifier.padding(top = 12.dp),
                    color = if (state.isError) Color(0xFFD93025) else brandOrange,
                )
            }
            // This weighted spacer absorbs leftover height so the Submit button sits at the bottom
            // of the content area on tall screens.
            Spacer(Modifier.weight(1f))
            // cityId is passed through from the incoming selection unchanged, since this screen
            // offers no way to edit it. isFirstSetup is forwarded as isStudying.
            Button(
                onClick = {
                    viewModel.submit(
                        driver = driver,
                        subject = subject,
                        cityId = selection.cityId,
                        isStudying = isFirstSetup,
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !state.isWorking,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
            ) {
                // While working, the label is swapped for a small white spinner. The button is
                // also disabled, so repeated taps cannot start a second submit.
                if (state.isWorking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = "提交",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(22.dp))
        }
    }
}

/**
 * Draws one vehicle tile: an icon with an optional check badge, a label and a grey subtitle. The
 * whole column is the tap target and is disabled along with the rest of the form.
 */
@Composable
private fun DriverOption(
    option: StudyOption,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The fixed 130dp height keeps both tiles in a row the same size, whatever the subtitle
    // length.
    Column(
        modifier = modifier
            .height(130.dp)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed-size box gives the badge a stable corner to sit in, so it overlaps the icon's
        // top-right instead of shifting the layout when selection changes.
        Box(
            modifier = Modifier.size(width = 72.dp, height = 54.dp),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(option.icon),
                contentDescription = option.label,
                modifier = Modifier.size(58.dp),
                contentScale = ContentScale.Fit,
            )
            if (selected) {
                Image(
                    painter = painterResource(R.drawable.study_selected),
                    contentDescription = "已选择",
                    modifier = Modifier
                        .size(20.dp)
                        .align(Alignment.TopEnd),
                )
            }
        }
        Spacer(Modifier.height(7.dp))
        Text(text = option.label, fontSize = 20.sp)
        Spacer(Modifier.height(5.dp))
        Text(text = option.subtitle, color = Color(0xFFA5A5A5), fontSize = 14.sp)
    }
}

/**
 * Draws one subject card with an icon and a bold label. The card itself is clickable and shows the
 * same corner check badge as the vehicle tiles when selected.
 */
@Composable
private fun SubjectOption(
    option: StudyOption,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Card(
        modifier = modifier
            .height(64.dp)
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 5.dp),
    ) {
        // The outer Box exists so the badge can be aligned to the card's top-end corner over the
        // Row, which fills the whole card.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon's content description is null because the label text next to it already
                // names the option.
                Image(
                    painter = painterResource(option.icon),
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.size(10.dp))
                Text(text = option.label, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            if (selected) {
                Image(
                    painter = painterResource(R.drawable.study_selected),
                    contentDescription = "已选择",
                    modifier = Modifier
                        .size(20.dp)
                        .align(Alignment.TopEnd),
                )
            }
        }
    }
}

/**
 * The key strings are what the screen compares against selection.driver and what submit sends.
 * They must match the values used elsewhere for the initial pick to show as selected. List order
 * sets the grid order: for example "c" and "b" form the first row.
 */
private val driverOptions = listOf(
    StudyOption("c", "小车", "C1/C2/C3", R.drawable.study_driver_c),
    StudyOption("b", "货车", "A2/B2", R.drawable.study_driver_b),
    StudyOption("a", "客车", "A1/A3/B1", R.drawable.study_driver_a),
    StudyOption("e", "摩托车", "D/E/F", R.drawable.study_driver_e),
)

/**
 * Subject keys k1 to k4 are matched against selection.studySubject. The subtitle argument is
 * skipped, and SubjectOption never reads it anyway.
 */
private val subjectOptions = listOf(
    StudyOption("k1", "科目一", icon = R.drawable.study_subject_k1),
    StudyOption("k2", "科目二", icon = R.drawable.study_subject_k2),
    StudyOption("k3", "科目三", icon = R.drawable.study_subject_k3),
    StudyOption("k4", "科目四", icon = R.drawable.study_subject_k4),
)
