/*
 * Shows one practical article, driven by a ViewModel state that is either loading, an error, or a
 * loaded article. The loaded article's HTML is split by articleContentBlocks into text and image
 * blocks, and a LazyColumn renders them under a header video or cover image. Every media URL is
 * checked by verifiedMediaUrl against the media host and the CDN. The parser relies on two
 * regexes: one finds img tags, and the other strips tags only to test whether a text stretch is
 * visible.
 */
package cn.elrozo.student.ui.practical

import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.practical.PracticalRepository
import cn.elrozo.student.ui.answer.ErrorPanel
import cn.elrozo.student.ui.answer.TheoryHeader
import cn.elrozo.student.ui.media.NativeVideoPlayer
import cn.elrozo.student.ui.media.verifiedMediaUrl
import coil.compose.AsyncImage

/**
 * The header falls back to "详情" until an article is loaded.
 */
@Composable
fun PracticalArticleScreen(
    repository: PracticalRepository,
    articleId: String,
    mediaBaseUrl: String,
    cdnBaseUrl: String,
    onBack: () -> Unit,
) {
    // The key ties the ViewModel to this article, so a second article opened under the same store
    // owner does not get the first one back.
    val model: PracticalArticleViewModel = viewModel(
        key = "practical-article-$articleId",
        factory = PracticalArticleViewModel.factory(repository, articleId),
    )
    // Each state emission recomposes the whole screen.
    val state by model.state.collectAsState()
    // Video and images may sit on the media host or the CDN; blank bases are dropped.
    val mediaBases = remember(mediaBaseUrl, cdnBaseUrl) { listOf(mediaBaseUrl, cdnBaseUrl).filter { it.isNotBlank() } }
    BackHandler(onBack = onBack)
    // Copied into a local val so the `article != null` branch smart-casts.
    val article = state.article
    // Parsed again only when the HTML changes. A missing article yields an empty list.
    val blocks = remember(article?.html) { articleContentBlocks(article?.html.orEmpty()) }
    Column(Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        TheoryHeader(article?.title ?: "详情", onBack)
        when {
            // Loading is checked first, so the spinner hides any error or article from before a
            // retry.
            state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // The retry passes model::retry directly, so the ViewModel decides what reloading
            // means.
            state.error != null -> ErrorPanel(state.error.orEmpty(), model::retry)
            // When the state holds neither loading, error nor article, nothing is shown below the
            // header.
            article != null -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                item {
                    // The video takes the cover's place; without either, the text starts the page.
                    if (article.videoUrl.isNotBlank()) {
                        // The player is given a fixed 230dp height, and its surface keeps the
                        // video's aspect ratio inside that.
                        NativeVideoPlayer(article.videoUrl, mediaBases, Modifier.fillMaxWidth().height(230.dp))
                    } else if (article.imageUrl.isNotBlank()) {
                        // The cover image is checked against the same hosts as the body images.
                        AsyncImage(
                            model = verifiedMediaUrl(article.imageUrl, mediaBases),
                            contentDescription = article.title,
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.FillWidth,
                        )
                    }
                    // The title is repeated in large text under the media, besides appearing in
                    // the header.
                    Text(article.title, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth().padding(16.dp))
                }
                // Blocks carry no keys, so the items are matched by position when the list
                // changes.
                items(blocks) { block ->
                    when (block) {
                        is ArticleContentBlock.Text -> AndroidView(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                            factory = { context ->
                                TextView(context).apply {
                                    // TextView's plain setter takes the size in sp.
                                    textSize = 16f
                                    setTextColor(android.graphics.Color.rgb(35, 35, 35))
                                    // No extra spacing is added, and lines are spaced at 1.35
                                    // times the font height.
                                    setLineSpacing(0f, 1.35f)
                                    // Makes links inside the HTML text respond to taps.
                                    movementMethod = LinkMovementMethod.getInstance()
                                }
                            },
                            update = { text ->
                                text.text = Html.fromHtml(block.html, Html.FROM_HTML_MODE_COMPACT)
                            },
                        )
                        // An image off the allowed hosts is left out.
                        is ArticleContentBlock.Image -> verifiedMediaUrl(block.url, mediaBases)?.let { url ->
                            AsyncImage(
                                model = url,
                                contentDescription = null,
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                                contentScale = ContentScale.FillWidth,
                            )
                        }
                    }
                }
            }
            else -> Unit
        }
    }
}

/**
 * Matches a whole img tag whose src is in single or double quotes, ignoring case. Group 1 is the
 * src value, so `<IMG class="c" src='a.png'>` yields a.png.
 */
private val IMG_TAG = Regex("<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>", RegexOption.IGNORE_CASE)
/**
 * Used only to test whether a text stretch has visible content. The kept block still carries its
 * tags.
 */
private val ANY_TAG = Regex("<[^>]*>")

/**
 * Splits the article's HTML at its `<img>` tags: the HTML between them becomes text blocks (those
 * with no visible text are dropped), each image its own block, in document order.
 */
internal fun articleContentBlocks(html: String): List<ArticleContentBlock> {
    // Blocks are appended in the order they appear in the HTML.
    val blocks = mutableListOf<ArticleContentBlock>()
    // Index where the next text stretch begins: just after the last image tag, or 0 at first.
    var start = 0
    // A local function, so it reads the current value of start each time it is called.
    fun addText(end: Int) {
        val part = html.substring(start, end)
        // A stretch made only of tags and whitespace, such as "<p><br></p>", is dropped.
        if (part.replace(ANY_TAG, "").isNotBlank()) blocks += ArticleContentBlock.Text(part)
    }
    // Matches arrive left to right without overlap, which keeps text and images in their document
    // order.
    IMG_TAG.findAll(html).forEach { match ->
        addText(match.range.first)
        // An empty src, such as src="", still splits the text but adds no image block.
        val url = match.groupValues[1].trim()
        if (url.isNotBlank()) blocks += ArticleContentBlock.Image(url)
        // range.last is inclusive, so the next text stretch begins one past the tag's closing '>'.
        start = match.range.last + 1
    }
    // Adds the text after the last image, or the whole HTML when there is no image. For
    // `<p>A</p><img src="x.png"><p></p>` the result is Text("<p>A</p>"), then Image("x.png"), and
    // the empty tail is dropped.
    addText(html.length)
    return blocks
}
