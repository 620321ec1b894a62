/*
 * Pairs a title with a URL; being a data class gives it value equality.
 */
package cn.elrozo.student.ui.miji

data class ViewingMijiPdf(
    val title: String,
    val url: String
)
