/*
 * Request body carrying ident_id, name and ks_date, each a non-null string.
 */
package cn.elrozo.student.data.user

data class ClaimSubmissionRequest(
    val ident_id: String,
    val name: String,
    val ks_date: String,
)
