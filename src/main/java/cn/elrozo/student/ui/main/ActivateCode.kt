/*
 * Redeems an activation code and reflects the outcome in Compose state: on success a toast,
 * cleared input, hidden activation and order-list navigation; on failure an error message.
 */
package cn.elrozo.student.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.elrozo.student.data.user.UserRepository
import java.util.concurrent.CancellationException

suspend fun activateCode(
    userRepository: UserRepository,
    code: String,
    context: Context,
    onOpenRoute: (String) -> Unit,
    activationCode: MutableState<String>,
    showActivation: MutableState<Boolean>,
    activationError: MutableState<String>,
    profileActionWorking: MutableState<Boolean>,
) {
    runCatching { userRepository.activate(code) }
        .onSuccess { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            activationCode.value = ""
            showActivation.value = false
            onOpenRoute("pages/user/orderlist")
        }
        .onFailure { error ->
            if (error is CancellationException) throw error
            // A blank or absent exception message falls back to a fixed text.
            activationError.value = error.message.orEmpty().ifBlank { "激活失败" }
        }
    // Clears the busy flag after either branch, but a rethrown cancellation skips it.
    profileActionWorking.value = false
}
