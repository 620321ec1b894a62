/*
 * Drives a login screen: it checks the phone, code, password and terms input, calls AuthRepository
 * to send SMS codes and to log in, and publishes the result as one LoginUiState in a StateFlow.
 * Each action returns early if the same kind of call is already running. Otherwise it launches in
 * viewModelScope, sets a busy flag, then clears the flag and sets a message on success or failure.
 * A sent code starts a resend countdown. A login sets loginCompleted, which the screen resets
 * through consumeLoginResult.
 */
package cn.elrozo.student.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.auth.AuthRepository
import cn.elrozo.student.data.auth.LoginResult
import cn.elrozo.student.data.network.ApiException
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class LoginViewModel(
    private val repository: AuthRepository,
) : ViewModel() {
    /**
     * Every write goes through update, so each coroutine copies the latest state instead of
     * overwriting fields another one set.
     */
    private val mutableState = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = mutableState.asStateFlow()

    /**
     * Kept so a new countdown cancels the old one, and only one loop ever writes codeCountdown.
     */
    private var countdownJob: Job? = null

    fun sendCode(phone: String) {
        if (!phone.isStudentPhone()) {
            showMessage("请填写正确手机号码")
            return
        }
        // A pending send or a running countdown blocks resending without a message; for example,
        // at codeCountdown 42 this returns silently.
        if (state.value.isSendingCode || state.value.codeCountdown > 0) return

        viewModelScope.launch {
            mutableState.update { it.copy(isSendingCode = true, message = null) }
            runCatching { repository.sendSmsCode(phone.trim()) }
                .onSuccess {
                    mutableState.update { it.copy(isSendingCode = false, message = "验证码已发送") }
                    // Reached only on success, so after a failed send codeCountdown stays 0 and
                    // the user can retry at once.
                    startCountdown()
                }
                .onFailure { error ->
                    mutableState.update {
                        it.copy(
                            isSendingCode = false,
                            message = error.userMessage("验证码发送失败"),
                        )
                    }
                }
        }
    }

    fun loginWithPhone(
        phone: String,
        code: String,
        acceptedTerms: Boolean,
    ) {
        if (!validateTerms(acceptedTerms)) return
        if (!phone.isStudentPhone()) {
            showMessage("请填写正确手机号码")
            return
        }
        if (code.isBlank()) {
            showMessage("请输入验证码")
            return
        }
        login { repository.loginWithPhone(phone.trim(), code.trim()) }
    }

    fun loginWithPassword(
        username: String,
        password: String,
        acceptedTerms: Boolean,
    ) {
        if (!validateTerms(acceptedTerms)) return
        if (username.isBlank() || password.isBlank()) {
            showMessage("账号和密码不能为空")
            return
        }
        login { repository.loginWithPassword(username.trim(), password) }
    }

    fun consumeLoginResult() {
        // Clears the one-shot flags so whatever they triggered does not fire again when the state
        // is collected later.
        mutableState.update { it.copy(loginCompleted = false, needsStudyProfile = false) }
    }

    private fun login(block: suspend () -> LoginResult) {
        // Both login paths share this guard, so a second login is ignored while isLoggingIn is
        // true.
        if (state.value.isLoggingIn) return
        viewModelScope.launch {
            mutableState.update { it.copy(isLoggingIn = true, message = null) }
            runCatching { block() }
                .onSuccess { result ->
                    mutableState.update {
                        it.copy(
                            isLoggingIn = false,
                            loginCompleted = true,
                            needsStudyProfile = result.needsStudyProfile,
                            message = "登录成功",
                        )
                    }
                }
                .onFailure { error ->
                    mutableState.update {
                        it.copy(isLoggingIn = false, message = error.userMessage("登录失败"))
                    }
                }
        }
    }

    /**
     * Shows the terms prompt as a side effect and returns the flag, so each caller can stop in one
     * line.
     */
    private fun validateTerms(accepted: Boolean): Boolean {
        if (!accepted) showMessage("请阅读并同意用户协议和隐私政策")
        return accepted
    }

    // Ticks the resend countdown once per second from 60 down to 0.
    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // The state moves through 60, 59, down to 1, one second apart. The update after the
            // loop then sets 0, which lets sendCode run again.
            for (second in 60 downTo 1) {
                mutableState.update { it.copy(codeCountdown = second) }
                delay(1000)
            }
            mutableState.update { it.copy(codeCountdown = 0) }
        }
    }

    private fun showMessage(message: String) {
        mutableState.update { it.copy(message = message) }
    }

    companion object {
        fun factory(repository: AuthRepository): ViewModelProvider.Factory =
            viewModelFactory { initializer { LoginViewModel(repository) } }
    }
}

// Mainland mobile number: 11 digits, starting with 13-19.
private fun String.isStudentPhone(): Boolean = Regex("^1[3-9]\\d{9}$").matches(trim())

/**
 * ApiException keeps its own message. HttpException maps to a status text, so a 503 puts 503 in
 * the brackets. Other errors use their message if it is not blank, else the fallback.
 */
private fun Throwable.userMessage(fallback: String): String =
    when (this) {
        is ApiException -> message
        is HttpException -> when (code()) {
            401 -> "账号、密码或验证码不正确"
            else -> "服务器请求失败（${code()}）"
        }
        is IOException -> message?.takeIf { it.isNotBlank() } ?: "网络连接失败"
        else -> message?.takeIf { it.isNotBlank() } ?: fallback
    }
