/*
 * Builds DataStore string keys for a stored field's id, title and tag, each name formed from the
 * prefix, so different prefixes keep separate saved fields.
 */
package cn.elrozo.student.data.practical

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal data class FieldKeys(
    val prefix: String,
) {
    /**
     * With prefix "home" this key is named "home_field_id"; two instances with equal prefixes
     * address the same stored values.
     */
    val id: Preferences.Key<String> = stringPreferencesKey("${prefix}_field_id")
    val title: Preferences.Key<String> = stringPreferencesKey("${prefix}_field_title")
    val tag: Preferences.Key<String> = stringPreferencesKey("${prefix}_field_tag")
}
