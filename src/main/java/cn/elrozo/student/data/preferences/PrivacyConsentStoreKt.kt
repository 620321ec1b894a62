/*
 * Gives this package's stores one Preferences DataStore named student_preferences.
 */
@file:JvmName("PrivacyConsentStoreKt")

package cn.elrozo.student.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate builds the store once and reuses it for later accesses.
 */
internal val Context.preferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "student_preferences")
