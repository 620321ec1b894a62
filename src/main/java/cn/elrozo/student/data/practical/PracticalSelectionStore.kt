/*
 * Persists the practical selection in a Preferences DataStore and exposes it as a Flow of
 * PracticalSelection. Reads go through readPracticalSelection, which falls back to defaults for
 * blank or unknown values. Writes run inside dataStore.edit, either through applyFieldSelection
 * and applyCitySelection or by setting keys directly. The k2 and k3 fields are stored twice: under
 * unprefixed subject keys holding the current choice, and under city-scoped keys such as
 * k2_440100. This lets a field picked in one city come back when the user returns to that city,
 * and reading prefers the city-scoped copy over the unprefixed one.
 */
package cn.elrozo.student.data.practical

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate gives one DataStore named practical_selection per process, so every store
 * instance shares it.
 */
internal val Context.practicalSelectionDataStore: DataStore<Preferences> by preferencesDataStore(name = "practical_selection")

/**
 * Only k2 and k3 have field keys; any other subject, including k1 and k4, throws.
 */
internal fun String.keys(): FieldKeys = when (this) {
    "k2" -> FieldKeys("k2")
    "k3" -> FieldKeys("k3")
    else -> throw IllegalArgumentException("practical subject must be k2 or k3")
}

/**
 * City-scoped keys append the city id; for example, subject k3 in city 440100 uses the prefix
 * k3_440100.
 */
internal fun cityFieldKeys(subject: String, cityId: String): FieldKeys = when (subject) {
    "k2" -> FieldKeys("k2_${cityId}")
    "k3" -> FieldKeys("k3_${cityId}")
    else -> throw IllegalArgumentException("practical subject must be k2 or k3")
}

internal fun MutablePreferences.writeField(keys: FieldKeys, field: PracticalField) {
    // Title and tag are trimmed and fall back to each other. If both are blank, both are stored
    // blank, and Preferences.field later treats the field as absent.
    val fieldTitle = field.title.trim().ifBlank { field.tag.trim() }
    val fieldTag = field.tag.trim().ifBlank { fieldTitle }
    set(keys.id, field.id)
    set(keys.title, fieldTitle)
    set(keys.tag, fieldTag)
}

internal fun MutablePreferences.clearField(keys: FieldKeys) {
    remove(keys.id)
    remove(keys.title)
    remove(keys.tag)
}

// Title and tag fall back to each other; a stored field without either is ignored.
internal fun Preferences.field(keys: FieldKeys): PracticalField? {
    // A missing or blank id means no field was stored under these keys.
    val id = this[keys.id]?.takeIf { it.isNotBlank() } ?: return null
    val title = this[keys.title].orEmpty().trim().ifBlank { this[keys.tag].orEmpty().trim() }
    if (title.isBlank()) return null
    val tag = this[keys.tag].orEmpty().trim().ifBlank { title }
    return PracticalField(id = id, title = title, tag = tag)
}

class PracticalSelectionStore(
    context: Context,
) {
    private val dataStore = context.practicalSelectionDataStore

    /**
     * An IOException while reading becomes empty preferences, so collectors see the all-default
     * selection instead of failing. Other errors still propagate.
     */
    val selection: Flow<PracticalSelection> = dataStore.data
        .catch { throwable ->
            if (throwable is IOException) {
                emit(emptyPreferences())
            } else {
                throw throwable
            }
        }
        .map { values -> values.toSelection() }

    /**
     * Throws IllegalArgumentException for subjects other than k2 and k3, because the edit block
     * aborts before anything is written.
     */
    suspend fun select(subject: String, field: PracticalField) {
        dataStore.edit { values ->
            applyFieldSelection(values, subject, field)
        }
    }

    /**
     * A blank id or name is rejected with IllegalArgumentException.
     */
    suspend fun selectCity(cityId: String, cityName: String) {
        require(cityId.isNotBlank())
        require(cityName.isNotBlank())
        dataStore.edit { values ->
            applyCitySelection(values, cityId, cityName)
        }
    }

    suspend fun selectStudy(subject: String, driver: String) {
        // The allowed values match those readPracticalSelection accepts, so a value written here
        // reads back as is.
        require(subject in setOf(DEFAULT_SUBJECT, "k2", "k3", "k4"))
        require(driver in setOf("a", "b", DEFAULT_DRIVER, "e"))
        dataStore.edit { values ->
            values[STUDY_SUBJECT] = subject
            values[DRIVER] = driver
        }
    }

    suspend fun markMijiPopupShown(todayKey: String) {
        val normalized = todayKey.trim()
        require(normalized.isNotBlank())
        dataStore.edit { values ->
            val shownCount = (values[MIJI_POPUP_SHOWN_COUNT] ?: 0).coerceAtLeast(0)
            values[MIJI_POPUP_SHOWN_COUNT] = shownCount + 1
            values[MIJI_POPUP_LAST_SHOWN_DAY] = normalized
        }
    }

    private fun Preferences.toSelection(): PracticalSelection = readPracticalSelection(this)

    companion object {
        const val DEFAULT_CITY_ID: String = "440100"
        const val DEFAULT_CITY_NAME: String = "广州市"
        const val DEFAULT_DRIVER: String = "c"
        const val DEFAULT_SUBJECT: String = "k1"

        val CITY_ID = stringPreferencesKey("city_id")
        val CITY_NAME = stringPreferencesKey("city_name")
        val STUDY_SUBJECT = stringPreferencesKey("study_subject")
        val DRIVER = stringPreferencesKey("driver")
        val MIJI_POPUP_SHOWN_COUNT = intPreferencesKey("miji_popup_shown_count")
        val MIJI_POPUP_LAST_SHOWN_DAY = stringPreferencesKey("miji_popup_last_shown_day")
        private val K2_KEYS = FieldKeys("k2")
        private val K3_KEYS = FieldKeys("k3")

        fun readPracticalSelection(values: Preferences): PracticalSelection {
            // A missing or blank city falls back to the default city. Unknown subject or driver
            // strings also fall back to their defaults instead of failing.
            val cityId = values[CITY_ID].orEmpty().ifBlank { DEFAULT_CITY_ID }
            val cityName = values[CITY_NAME].orEmpty().ifBlank { DEFAULT_CITY_NAME }
            val subject = values[STUDY_SUBJECT].orEmpty().takeIf { it in setOf(DEFAULT_SUBJECT, "k2", "k3", "k4") }
                ?: DEFAULT_SUBJECT
            val driver = values[DRIVER].orEmpty().takeIf { it in setOf("a", "b", DEFAULT_DRIVER, "e") }
                ?: DEFAULT_DRIVER
            return PracticalSelection(
                cityId = cityId,
                cityName = cityName,
                studySubject = subject,
                driver = driver,
                k2Field = values.field(cityFieldKeys("k2", cityId)) ?: values.field(K2_KEYS),
                k3Field = values.field(cityFieldKeys("k3", cityId)) ?: values.field(K3_KEYS),
                mijiPopupShownCount = (values[MIJI_POPUP_SHOWN_COUNT] ?: 0).coerceAtLeast(0),
                mijiPopupLastShownDay = values[MIJI_POPUP_LAST_SHOWN_DAY].orEmpty().trim(),
            )
        }

        fun applyFieldSelection(values: MutablePreferences, subject: String, field: PracticalField) {
            val keys = subject.keys()
            // Writing the resolved city back makes it explicit, so a later applyCitySelection
            // compares against the same id used for the city-scoped keys here.
            val cityId = values[CITY_ID].orEmpty().ifBlank { DEFAULT_CITY_ID }
            val cityName = values[CITY_NAME].orEmpty().ifBlank { DEFAULT_CITY_NAME }
            values[CITY_ID] = cityId
            values[CITY_NAME] = cityName
            values.writeField(keys, field)
            // Example: choosing field F for k2 with no city stored writes F under k2 and
            // k2_440100, and stores city 440100.
            values.writeField(cityFieldKeys(subject, cityId), field)
        }

        // On a city change, keeps the current k2/k3 fields under the previous city
        // and restores the ones saved for the new city.
        fun applyCitySelection(values: MutablePreferences, cityId: String, cityName: String) {
            val previousCityId = values[CITY_ID].orEmpty().ifBlank { DEFAULT_CITY_ID }
            // Reselecting the same city only updates the name and leaves the fields as they are.
            if (previousCityId != cityId) {
                // The current fields are saved under the old city before the new city's fields are
                // loaded. So switching from A to B and back to A restores A's fields, even if they
                // were only held in the unprefixed keys.
                values.field(K2_KEYS)?.let { values.writeField(cityFieldKeys("k2", previousCityId), it) }
                values.field(K3_KEYS)?.let { values.writeField(cityFieldKeys("k3", previousCityId), it) }
                val k2Field = values.field(cityFieldKeys("k2", cityId))
                if (k2Field != null) {
                    values.writeField(K2_KEYS, k2Field)
                } else {
                    // Clearing stops the previous city's field from showing as the new city's
                    // choice.
                    values.clearField(K2_KEYS)
                }
                val k3Field = values.field(cityFieldKeys("k3", cityId))
                if (k3Field != null) {
                    values.writeField(K3_KEYS, k3Field)
                } else {
                    values.clearField(K3_KEYS)
                }
            }
            // The city is written last, so the previous id read above still reflects the old city
            // during the swap.
            values[CITY_ID] = cityId
            values[CITY_NAME] = cityName
        }
    }
}
