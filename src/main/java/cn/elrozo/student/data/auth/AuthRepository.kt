/*
 * Wraps the auth API calls and keeps the session store in step with them. Both login methods send
 * a request tagged with their AuthGroup wire value and hand the response payload to persist.
 * persist rejects a status of -1 or a blank access token, builds an AuthSession stamped with the
 * injected clock, saves it, and reports whether a study profile is still needed. Logout and
 * account removal clear the store only after the response passes both the envelope and action
 * checks, so a thrown ApiException leaves the stored session untouched.
 */
package cn.elrozo.student.data.auth

import cn.elrozo.student.data.network.ApiException
import cn.elrozo.student.data.session.AuthGroup
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.data.session.SessionStore

import com.google.gson.Gson

class AuthRepository(
    private val api: AuthApi,
    private val sessionStore: SessionStore,
    private val gson: Gson = Gson(),
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    suspend fun loginWithPhone(phone: String, code: String): LoginResult {
        val envelope = api.phoneLogin(
            PhoneLoginRequest(
                phone = phone,
                code = code,
                group = AuthGroup.Phone.wireValue,
            ),
        )
        return persist(envelope.requireData(), AuthGroup.Phone)
    }

    suspend fun loginWithPassword(username: String, password: String): LoginResult {
        val envelope = api.passwordLogin(
            PasswordLoginRequest(
                username = username,
                pwd = password,
                group = AuthGroup.Password.wireValue,
            ),
        )
        return persist(envelope.requireData(), AuthGroup.Password)
    }

    suspend fun sendSmsCode(phone: String) {
        api.sendSmsCode(SmsCodeRequest(phone)).ensureSuccess()
    }

    suspend fun logout() {
        val response = api.logout()
        response.ensureSuccess().ensureActionSuccess("退出登录失败")
        sessionStore.clear()
    }

    suspend fun logOff(): String {
        val response = api.logOff()
        val element = response.ensureSuccess()
        element.ensureActionSuccess("账号注销失败")
        // The message comes from the first non-blank of the action msg, the action message, the
        // envelope message, the envelope msg, and finally fixed text.
        val message = element.actionMessage().ifBlank {
            response.message.orEmpty()
        }.ifBlank {
            response.msg.orEmpty()
        }.ifBlank { "账号已注销" }
        sessionStore.clear()
        return message
    }

    private suspend fun persist(payload: LoginPayload, group: AuthGroup): LoginResult {
        if (payload.status == -1) {
            val message = payload.msg.orEmpty().ifBlank { "登录失败" }
            throw ApiException(-1, message)
        }
        val accessToken = payload.accessToken.orEmpty()
        if (accessToken.isBlank()) {
            throw ApiException(-1, "登录响应缺少 access_token")
        }
        // The analysis object is stored as the session's user JSON; a missing analysis becomes
        // "{}".
        val abnormalParams = payload.analysis
            ?.let { gson.toJson(it) }
            .orEmpty()
            .ifBlank { "{}" }

        val session = AuthSession.fromLogin(
            accessToken = accessToken,
            refreshToken = payload.refreshToken.orEmpty(),
            expiresInSeconds = payload.expirationTime.stringOrEmpty().toLongOrNull() ?: 0L,
            userJson = abnormalParams,
            group = group,
            deviceId = payload.did.stringOrEmpty(),
            nowEpochSeconds = nowEpochSeconds(),
        )
        sessionStore.save(session)

        val isStudyFlag = payload.analysis?.get("is_study")
        // This is true only when is_study reads as integer 0; a missing, null or non-numeric flag
        // yields false.
        val needStudy = runCatching { isStudyFlag?.asInt }.getOrNull() == 0
        return LoginResult(session = session, needsStudyProfile = needStudy)
    }
}
