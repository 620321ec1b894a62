/*
 * Keeps one login session in a Preferences DataStore and exposes it as a flow. save checks the
 * session, then writes all six fields in a single edit. The session flow decodes the stored values
 * back, and current returns the first value of that same flow. clear removes every key in the
 * store.
 */
package cn.elrozo.student.data.session

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal class DataStoreSessionStore(
    context: Context,
) : SessionStore {
    private val dataStore = context.sessionDataStore

    /**
     * A read IOException becomes empty preferences, which decode to null, so readers see no
     * session rather than an error; any other error still propagates.
     */
    override val session: Flow<AuthSession?> = dataStore.data
        .catch { error ->
            if (error is IOException) emit(emptyPreferences()) else throw error
        }
        .map { values -> values.toSession() }

    override suspend fun current(): AuthSession? = session.first()

    override suspend fun save(session: AuthSession) {
        require(session.accessToken.isNotBlank()) { "access token must not be blank" }
        // This is the same group check that toSession applies, so any session that passes save
        // decodes back as non-null.
        require(AuthGroup.entries.any { it.wireValue == session.group }) {
            "student login group must be persisted with the session"
        }
        dataStore.edit { values ->
            values[ACCESS_TOKEN] = session.accessToken
            values[REFRESH_TOKEN] = session.refreshToken
            values[EXPIRES_AT] = session.expiresAtEpochSeconds
            values[USER_JSON] = session.userJson
            values[GROUP] = session.group
            values[DEVICE_ID] = session.deviceId
        }
    }

    override suspend fun clear() {
        // This removes every key in this DataStore, not only the six declared below.
        dataStore.edit { values -> values.clear() }
    }

    private fun Preferences.toSession(): AuthSession? {
        // A session counts as present only with a non-blank token and a group matching some
        // AuthGroup wireValue; otherwise the result is null.
        val accessToken = this[ACCESS_TOKEN]?.takeIf(String::isNotBlank) ?: return null
        val group = this[GROUP]?.takeIf { wire -> AuthGroup.entries.any { it.wireValue == wire } } ?: return null
        // Missing optional fields get defaults: empty strings for the refresh token, user JSON and
        // device id, and 0 for the expiry.
        return AuthSession(
            accessToken = accessToken,
            refreshToken = this[REFRESH_TOKEN].orEmpty(),
            expiresAtEpochSeconds = this[EXPIRES_AT] ?: 0L,
            userJson = this[USER_JSON].orEmpty(),
            group = group,
            deviceId = this[DEVICE_ID].orEmpty(),
        )
    }

    private companion object {
        val ACCESS_TOKEN = stringPreferencesKey("access_token")
        val REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        val EXPIRES_AT = longPreferencesKey("expires_at_epoch_seconds")
        val USER_JSON = stringPreferencesKey("user_json")
        val GROUP = stringPreferencesKey("group")
        val DEVICE_ID = stringPreferencesKey("device_id")
    }
}
