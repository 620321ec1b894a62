package cn.elrozo.student.ui.booking

import cn.elrozo.student.data.booking.BookingCoach

/**
 * Defaults give the initial state: no coaches, page 0, nothing loading, empty messages.
 */
private data class BookingCoachUiState(
    val coaches: List<BookingCoach> = emptyList(),
    val page: Int = 0,
    val hasNext: Boolean = false,
    val isLoading: Boolean = false,
    val isWorking: Boolean = false,
    val created: Boolean = false,
    val message: String = "",
    val error: String = "",
    val actionError: String = ""
)
