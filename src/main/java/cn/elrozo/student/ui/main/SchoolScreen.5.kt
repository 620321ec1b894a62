package cn.elrozo.student.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.student.data.school.School
import cn.elrozo.student.ui.media.verifiedMediaUrl
import coil.compose.AsyncImage

private val SchoolInk = Color(0xFF09264B)
private val SchoolSubInk = Color(0xFF596B81)
private val SchoolDivider = Color(0xFFE9EEF4)
private val YearsBg = Color(0xFFEDF3FA)
private val YearsFg = Color(0xFF4C617B)
private val PriceAccent = Color(0xFFBB4A1A)
private val RankBg = Color(0xFFFFF3E7)
private val RankFg = Color(0xFF96501D)

/**
 * Draws one school row followed by its own divider. The ranking default follows the index passed
 * in.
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
    // A distance from 0.01 to 500 km wins over the address. Otherwise a non-blank address is
    // shown, and if both fail nothing is shown. For example, 0.005 km or 620 km falls back to the
    // address.
    val address = distance ?: school.address.takeIf { it.isNotBlank() }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AsyncImage(
            model = verifiedMediaUrl(school.imageUrl, imageBases),
            contentDescription = school.name,
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF1F4F9)),
            contentScale = ContentScale.Crop,
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 13.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Zero or negative years hides the chip instead of showing "0年".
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
                // weight(1f) gives the name only the space left after the years chip and badge, so
                // a long name ellipsizes while the diamond badge stays visible.
                Text(
                    text = school.name,
                    modifier = Modifier.weight(1f),
                    color = SchoolInk,
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (school.certified) DiamondSchoolBadge()
            }

            Spacer(modifier = Modifier.height(7.dp))
            SchoolRatingStars(
                school.score,
                certified = school.certified,
                vip = school.vip,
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
                    // Copying into a local lets the null check below smart-cast price.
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
                                    // toInt() keeps only the integer part, so 3999.9 shows as
                                    // "3999元起".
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
                    Text(
                        text = "C1/C2 小车",
                        color = SchoolSubInk,
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                    // The rank badge needs both showRanking and index <= 3, so a caller can hide
                    // it for the top three but cannot show it for index 4 or beyond.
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
                if (address != null) {
                    // The 76.dp cap makes a long address ellipsize instead of squeezing the price
                    // and rank texts.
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

    // The 117.dp start inset is 16.dp row padding + 88.dp image + 13.dp column padding, so the
    // divider starts under the text column rather than under the image. It is emitted beside the
    // Row, so the caller's layout places it.
    HorizontalDivider(
        modifier = Modifier.padding(start = 117.dp, end = 16.dp),
        thickness = 0.5.dp,
        color = SchoolDivider,
    )
}
