package cn.elrozo.student.data.practical

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.practicalSelectionDataStore: DataStore<Preferences> by preferencesDataStore(name = "practical_selection")

/**
 * Accepts only k2 or k3; any other subject throws.
 */
internal fun String.keys(): FieldKeys = when (this) {
    "k2" -> FieldKeys("k2")
    "k3" -> FieldKeys("k3")
    else -> throw IllegalArgumentException("practical subject must be k2 or k3")
}

/**
 * Each city gets its own keys, e.g. subject "k2" with city "X" uses the prefix "k2_X".
 */
internal fun cityFieldKeys(subject: String, cityId: String): FieldKeys = when (subject) {
    "k2" -> FieldKeys("k2_${cityId}")
    "k3" -> FieldKeys("k3_${cityId}")
    else -> throw IllegalArgumentException("practical subject must be k2 or k3")
}

internal fun MutablePreferences.writeField(keys: FieldKeys, field: PracticalField) {
    // Title and tag fall back to each other so that field() can read the entry back. Logo is not
    // stored, so it is lost on reload.
    val fieldTitle = field.title.trim().ifBlank { field.tag.trim() }
    val fieldTag = field.tag.trim().ifBlank { fieldTitle }
    set(keys.id, field.id)
    set(keys.title, fieldTitle)
    set(keys.tag, fieldTag)
}

/**
 * Removes all three keys so that no partial field is left behind.
 */
internal fun MutablePreferences.clearField(keys: FieldKeys) {
    remove(keys.id)
    remove(keys.title)
    remove(keys.tag)
}

// Title and tag fall back to each other; a stored field without either is ignored.
internal fun Preferences.field(keys: FieldKeys): PracticalField? {
    // A missing or blank id means no field is stored.
    val id = this[keys.id]?.takeIf { it.isNotBlank() } ?: return null
    val title = this[keys.title].orEmpty().trim().ifBlank { this[keys.tag].orEmpty().trim() }
    if (title.isBlank()) return null
    val tag = this[keys.tag].orEmpty().trim().ifBlank { title }
    return PracticalField(id = id, title = title, tag = tag)
}
