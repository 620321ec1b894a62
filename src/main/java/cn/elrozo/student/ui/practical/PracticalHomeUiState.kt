/*
 * Loading flag plus either the loaded home content or an error message.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalHome

data class PracticalHomeUiState(
    val isLoading: Boolean = true,
    val home: PracticalHome? = null,
    val error: String? = null,
)
