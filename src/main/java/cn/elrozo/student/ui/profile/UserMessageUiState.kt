/*
 * Message screen state: it starts out loading, then holds the fetched notices or an error text.
 */
package cn.elrozo.student.ui.profile

import cn.elrozo.student.data.user.StudentNotice

data class UserMessageUiState(
    val isLoading: Boolean = true,
    val messages: List<StudentNotice> = emptyList(),
    val error: String? = null,
)
