package cn.elrozo.student.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.student.R
import cn.elrozo.student.data.school.SchoolArticle
import cn.elrozo.student.ui.media.verifiedMediaUrl
import coil.compose.AsyncImage

private val SchoolInk = Color(0xFF09264B)

@Composable
private fun ArticleStrip(
    articles: List<SchoolArticle>,
    verifiedUrls: List<String>,
    onArticleClick: (String) -> Unit,
) {
    // At 5 or fewer the chips share the width equally through weight. An empty list gives an empty
    // white row. At 6 or more the strip scrolls instead.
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
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(vertical = 10.dp),
            contentPadding = PaddingValues(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Keys must be unique, since LazyRow throws on a repeated key, so article ids may not
            // repeat in this list.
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
private fun ArticleChip(
    article: SchoolArticle,
    verifiedUrls: List<String>,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val localIcon = localArticleIconRes(article)
    Column(
        modifier = modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Bundled icons draw at 50dp, while remote images draw at 46dp with rounded corners and a
        // placeholder background.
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
        // One line with an ellipsis keeps every chip the same height, even when weight leaves only
        // a fifth of the row.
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
 * Checks run top to bottom and the first match wins, so a title holding two keywords (e.g. both 规则
 * and 费用) gets the earlier icon. A null result makes the chip load the remote image instead.
 */
private fun localArticleIconRes(article: SchoolArticle): Int? {
    return when {
        article.id == "701" || article.title.contains("规则") -> R.drawable.school_article_rules
        article.id == "702" || article.title.contains("流程") -> R.drawable.school_article_flow
        article.id == "703" || article.title.contains("学车须知") -> R.drawable.school_article_notice
        article.id == "704" || article.title.contains("费用") -> R.drawable.school_article_fee
        article.id == "705" || article.title.contains("体检") -> R.drawable.school_article_medical
        article.id == "706" || article.title.contains("三力") -> R.drawable.school_article_sanli
        // The bare 须知 check sits last so that titles like 体检须知 still match their more specific
        // rule above.
        article.title.contains("须知") -> R.drawable.school_article_notice
        else -> null
    }
}
