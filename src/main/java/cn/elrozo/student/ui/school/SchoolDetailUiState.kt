/*
 * Detail screen state where loading is implied: neither a detail nor an error exists yet.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.SchoolDetail

data class SchoolDetailUiState(
    val detail: SchoolDetail? = null,
    val error: String? = null,
) {
    val isLoading: Boolean
        get() = detail == null && error == null
}
