/*
 * Article body pieces: each block is either HTML text or an image URL.
 */
package cn.elrozo.student.ui.practical

sealed interface ArticleContentBlock {
    data class Text(val html: String) : ArticleContentBlock
    data class Image(val url: String) : ArticleContentBlock
}
