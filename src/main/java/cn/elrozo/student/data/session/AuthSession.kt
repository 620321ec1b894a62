/*
 * Holds a signed-in user's tokens, expiry, raw user JSON, group string and device id, and
 * fromLogin turns a relative token lifetime into an absolute expiry time.
 */
package cn.elrozo.student.data.session

data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochSeconds: Long,
    val userJson: String,
    val group: String,
    val deviceId: String,
) {
    companion object {
        /**
         * A non-positive lifetime gives an expiry of 0; for example, now 1000 with 3600 seconds
         * gives 4600.
         */
        fun fromLogin(
            accessToken: String,
            refreshToken: String,
            expiresInSeconds: Long,
            userJson: String,
            group: AuthGroup,
            deviceId: String,
            nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
        ): AuthSession = AuthSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAtEpochSeconds = if (expiresInSeconds > 0) nowEpochSeconds + expiresInSeconds else 0L,
            userJson = userJson,
            group = group.wireValue,
            deviceId = deviceId,
        )
    }
}
