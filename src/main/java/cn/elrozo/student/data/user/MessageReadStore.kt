/*
 * Persists the set of message ids marked read and exposes it as a Flow that emits the full set on
 * each change. markRead adds one id, and repeating an id leaves the set unchanged.
 */
package cn.elrozo.student.data.user

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * 本地持久化已读消息 id 集合。
 */
class MessageReadStore(context: Context) {
    private val dataStore = context.messageReadDataStore

    val readIds: Flow<Set<String>> = dataStore.data
        .catch { throwable ->
            if (throwable is IOException) {
                emit(emptyPreferences())
            } else {
                throw throwable
            }
        }
        .map { preferences -> preferences[READ_IDS].orEmpty() }

    suspend fun markRead(messageId: String) {
        // A blank id throws IllegalArgumentException before anything is written.
        require(messageId.isNotBlank())
        // edit applies this read-modify-write as a single atomic update.
        dataStore.edit { preferences ->
            preferences[READ_IDS] = preferences[READ_IDS].orEmpty() + messageId
        }
    }

    private companion object {
        val READ_IDS = stringSetPreferencesKey("read_ids")
    }
}
