/*
 * Creates one shared session DataStore per process, backed by the "student_session" preferences
 * file.
 */
@file:JvmName("DataStoreSessionStoreKt")

package cn.elrozo.student.data.session

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.sessionDataStore by preferencesDataStore(name = "student_session")
