/*
 * Returns the stored access token to blocking callers; once the expiry time has passed, it clears
 * the session and throws SessionExpiredException.
 */
package cn.elrozo.student.data.session

import kotlinx.coroutines.runBlocking

class ExpiringTokenProvider(
    private val sessionStore: SessionStore,
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000L },
) {
    private val lock = Any()

    fun accessToken(): String? = synchronized(lock) {
        runBlocking {
            val session = sessionStore.current() ?: return@runBlocking null
            // An expiry of 0 or less never expires; with expiry 1000 and a clock reading 1000, the
            // session already counts as expired.
            if (
                session.expiresAtEpochSeconds > 0 &&
                session.expiresAtEpochSeconds <= nowEpochSeconds()
            ) {
                sessionStore.clear()
                throw SessionExpiredException()
            }
            session.accessToken
        }
    }
}
