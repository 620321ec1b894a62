/*
 * Stores the selected LightGroupTheme in a Preferences DataStore under one string key. theme
 * exposes the stored value as a Flow that emits again after each change, and setTheme writes the
 * enum's wire value back to the same key.
 */
package cn.elrozo.student.data.light

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The delegate builds this DataStore once and reuses it, so every LightPreferencesStore reads and
 * writes the same file.
 */
private val Context.lightPreferencesDataStore by preferencesDataStore(name = "light_preferences")

class LightPreferencesStore(context: Context) {
    private val dataStore = context.lightPreferencesDataStore

    val theme: Flow<LightGroupTheme> = dataStore.data
        .catch { exception ->
            // Read failures fall back to empty preferences; anything else propagates.
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            LightGroupTheme.fromWire(preferences[THEME_KEY])
        }

    // edit does an atomic read-modify-write and suspends until the new value is saved.
    suspend fun setTheme(theme: LightGroupTheme) {
        dataStore.edit { preferences ->
            preferences[THEME_KEY] = theme.wireValue
        }
    }

    private companion object {
        val THEME_KEY = stringPreferencesKey("light_group_theme")
    }
}
