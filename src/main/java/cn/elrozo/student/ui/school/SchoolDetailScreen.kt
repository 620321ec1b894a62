/*
 * Shows the detail page for one school, backed by a SchoolDetailViewModel keyed by the school id
 * whose state flow drives a three-way choice between a spinner, an error message with a retry
 * button, and the scrollable detail. The detail shows, in order, a cover image, a header card with
 * name, badges, rating and address, an optional coach list built from CoachRow and CoachTag, the
 * description with the yearly student count, and a footer note. Every image URL, for the school
 * and for each coach, goes through verifiedMediaUrl with one shared list of base URLs. Both the
 * system back action and the navigation bar call onBack.
 */
package cn.elrozo.student.ui.school

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.R
import cn.elrozo.student.data.school.SchoolCoach
import cn.elrozo.student.data.school.SchoolRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.main.SchoolRatingStars
import cn.elrozo.student.ui.media.verifiedMediaUrl
import cn.elrozo.student.ui.theme.brandOrange
import cn.elrozo.student.ui.theme.pageBackground
import cn.elrozo.student.ui.theme.textSecondary
import coil.compose.AsyncImage

/**
 * Added as the last entry of the base-URL list that is passed to verifiedMediaUrl for school and
 * coach images.
 */
private const val THIRD_PARTY_AVATAR_BASE_URL = "https://thirdwx.qlogo.cn/"

@Composable
fun SchoolDetailScreen(
    repository: SchoolRepository,
    schoolId: String,
    cdnBaseUrl: String,
    mediaBaseUrl: String,
    onBack: () -> Unit,
) {
    // Keying the view model by schoolId gives each school its own instance in the owner's store,
    // so opening another school does not reuse state loaded for an earlier one; the factory runs
    // only when no instance exists yet for that key.
    val viewModel: SchoolDetailViewModel = viewModel(
        key = "school-detail-$schoolId",
        factory = SchoolDetailViewModel.factory(repository, schoolId),
    )
    val state by viewModel.state.collectAsState()
    // Rebuilt on each recomposition. The order is the two injected bases, then a fixed host, then
    // the constant above, and the same list is reused for the cover image and every coach avatar.
    val mediaBaseUrls = listOf(cdnBaseUrl, mediaBaseUrl, "https://cdn.example/", THIRD_PARTY_AVATAR_BASE_URL)

    // Routes the system back gesture to the same callback as the navigation bar's back button.
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .navigationBarsPadding(),
    ) {
        UniNavigationBar(title = "驾校详情", onBack = onBack)
        // The branches are checked in order, so loading wins over a stale error. If state is
        // neither loading nor failed and detail is still null, nothing appears below the
        // navigation bar.
        when {
            state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = brandOrange)
            }
            state.error != null -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = state.error.orEmpty(), color = textSecondary)
                Spacer(Modifier.height(12.dp))
                // Retrying is left to the view model, which is expected to set isLoading again so
                // the first branch shows the spinner.
                Button(onClick = viewModel::retry) { Text("重试") }
            }
            else -> state.detail?.let { detail ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                ) {
                    AsyncImage(
                        model = verifiedMediaUrl(detail.school.imageUrl, mediaBaseUrls),
                        contentDescription = detail.school.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(235.dp),
                    )
                    Column(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 18.dp, vertical = 16.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Giving the name weight with fill = false lets a long name shrink and
                            // wrap, so the badges after it keep their room. A short name takes
                            // only its own width.
                            Text(
                                text = detail.school.name,
                                color = Color(0xFF09264B),
                                fontSize = 21.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f, fill = false),
                            )
                            if (detail.school.certified) {
                                Text("钻石驾校", color = Color(0xFF92400E), fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.background(Color(0xFFFEF3C7), RoundedCornerShape(6.dp)).padding(horizontal = 7.dp, vertical = 2.dp))
                            }
                            // A value of zero or below hides the years badge, so schools with no
                            // recorded age show no "0" badge.
                            if (detail.school.years > 0) {
                                Text("${detail.school.years}年", color = Color(0xFF2563EB), fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.background(Color(0xFFEFF6FF), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        SchoolRatingStars(detail.school.score, detail.school.certified, detail.school.vip, 16.dp)
                        if (detail.school.address.isNotBlank()) {
                            Spacer(Modifier.height(10.dp))
                            Text(text = detail.school.address, color = textSecondary, fontSize = 15.sp)
                        }
                    }

                    Spacer(Modifier.height(10.dp))

                    // The whole coach card and its following spacer are skipped when the list is
                    // empty, so no empty heading is drawn.
                    if (detail.coaches.isNotEmpty()) {
                        Column(Modifier.fillMaxWidth().background(Color.White).padding(18.dp)) {
                            Text("教练", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(12.dp))
                            detail.coaches.forEach { coach ->
                                CoachRow(coach, mediaBaseUrls)
                                HorizontalDivider(color = Color(0xFFF0F0F0))
                            }
                            // The total is shown only when the list holds fewer coaches than
                            // coachCount. For example, 5 shown out of 12 adds a line stating 12,
                            // while 5 out of 5 adds nothing.
                            if (detail.coachCount > detail.coaches.size) {
                                Text(
                                    text = "共 ${detail.coachCount} 名教练",
                                    color = textSecondary,
                                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                                )
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                    }

                    Column(Modifier.fillMaxWidth().background(Color.White).padding(18.dp)) {
                        Text("驾校简介", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        // A blank description, including one made only of whitespace, is replaced
                        // by fixed placeholder text.
                        Text(
                            text = detail.school.description.ifBlank { "暂无驾校简介" },
                            color = Color(0xFF555555),
                            fontSize = 15.5.sp,
                            lineHeight = 24.sp,
                        )
                        // The student count line appears only for positive counts.
                        if (detail.studentCount > 0) {
                            Spacer(Modifier.height(12.dp))
                            Text("近一年学员数：${detail.studentCount} 名", color = textSecondary)
                        }
                    }

                    Text(
                        text = "以上驾校信息来自互联网，仅供参考",
                        color = textSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth().padding(18.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun CoachRow(coach: SchoolCoach, mediaBaseUrls: List<String>) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Coil shows the default avatar while loading, on a failed load, and when the model
        // resolved by verifiedMediaUrl is null. The image is cropped into a 58 dp circle.
        AsyncImage(
            model = verifiedMediaUrl(coach.avatarUrl, mediaBaseUrls),
            contentDescription = coach.name,
            contentScale = ContentScale.Crop,
            placeholder = painterResource(R.drawable.profile_default_avatar),
            error = painterResource(R.drawable.profile_default_avatar),
            fallback = painterResource(R.drawable.profile_default_avatar),
            modifier = Modifier.size(58.dp).clip(CircleShape),
        )
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            // Coach names that look like phone numbers are masked before display. All other names
            // are shown trimmed.
            Text(rememberMaskPhoneName(coach.name), color = Color(0xFF1F2329), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The tag row and its spacer appear only if there is at least one tag to show, so rows
            // with no tags have no extra gap.
            if (coach.teachingYears != null || coach.tags.isNotEmpty()) {
                Spacer(Modifier.height(7.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    coach.teachingYears?.let { CoachTag("教龄：${it}年", Color(0xFFFFEBD6), brandOrange) }
                    // At most three free-form tags are shown, after the optional teaching-years
                    // tag, so a row holds no more than four tags.
                    coach.tags.take(3).forEach { CoachTag(it, Color(0xFFF6F8FF), Color(0xFF5582FF)) }
                }
            }
        }
    }
}

@Composable
private fun CoachTag(text: String, background: Color, foreground: Color) {
    Text(
        text = text,
        color = foreground,
        fontSize = 12.5.sp,
        modifier = Modifier
            .background(background, RoundedCornerShape(5.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
    )
}

// Names that are 11-digit mobile numbers are shown with the middle digits hidden.
private fun rememberMaskPhoneName(raw: String): String {
    // Trimming first lets padded input such as a number with trailing spaces still match the
    // pattern.
    val value = raw.trim()
    // The pattern needs exactly eleven digits starting with 1. For example, "13812345678" keeps
    // its first three and last four digits and becomes "138****5678", while "2381234567" or "Li
    // Ming" is returned unchanged.
    return if (Regex("""^1\d{10}$""").matches(value)) "${value.substring(0, 3)}****${value.substring(7)}" else value
}
