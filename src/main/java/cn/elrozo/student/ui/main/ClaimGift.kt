/*
 * Claims a gift through the repository, toasts the returned message or the failure text, then
 * clears the busy flag.
 */
package cn.elrozo.student.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.elrozo.student.data.user.UserRepository
import java.util.concurrent.CancellationException

suspend fun claimGift(
    userRepository: UserRepository,
    context: Context,
    profileActionWorking: MutableState<Boolean>,
) {
    runCatching { userRepository.receiveGift() }
        .onSuccess { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
        .onFailure { error ->
            if (error is CancellationException) throw error
            // Cancellation was rethrown just before this, so it propagates; any other error shows
            // its message, or a fixed text when blank.
            Toast.makeText(
                context,
                error.message.orEmpty().ifBlank { "礼包领取失败" },
                Toast.LENGTH_SHORT,
            ).show()
        }
    profileActionWorking.value = false
}
