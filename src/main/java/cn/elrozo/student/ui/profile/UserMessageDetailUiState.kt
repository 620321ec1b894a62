/*
 * Detail-screen state: starts as loading, then holds either the fetched notice or an error.
 */
package cn.elrozo.student.ui.profile

import cn.elrozo.student.data.user.StudentNotice

data class UserMessageDetailUiState(
    val isLoading: Boolean = true,
    val notice: StudentNotice? = null,
    val error: String? = null,
)
