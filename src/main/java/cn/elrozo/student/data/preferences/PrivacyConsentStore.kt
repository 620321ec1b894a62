/*
 * Reads and writes two boolean flags in the shared student_preferences DataStore. Each flow
 * re-emits when stored preferences change, and each suspend setter persists one key.
 */
package cn.elrozo.student.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PrivacyConsentStore(context: Context) {
    private val dataStore = context.preferencesDataStore

    /**
     * Emits false until accept() has stored true, while recommendations default to true when their
     * key is absent.
     */
    val accepted: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[PRIVACY_ACCEPTED] == true
    }
    val personalizedRecommendations: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[PERSONALIZED_RECOMMENDATIONS] ?: true
    }

    suspend fun accept() {
        dataStore.edit { prefs ->
            prefs[PRIVACY_ACCEPTED] = true
        }
    }

    /**
     * Stores the value explicitly, so a stored false is kept instead of reading back the true
     * default.
     */
    suspend fun setPersonalizedRecommendations(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[PERSONALIZED_RECOMMENDATIONS] = enabled
        }
    }

    private companion object {
        val PRIVACY_ACCEPTED = booleanPreferencesKey("privacy_accepted")
        val PERSONALIZED_RECOMMENDATIONS = booleanPreferencesKey("personalized_recommendations")
    }
}
