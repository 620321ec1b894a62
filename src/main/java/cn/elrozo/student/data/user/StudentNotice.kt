/*
 * Holds one notice's id, title, creation time text and HTML body, all as non-null strings.
 */
package cn.elrozo.student.data.user

data class StudentNotice(
    val id: String,
    val title: String,
    val createdAt: String,
    val html: String,
)
