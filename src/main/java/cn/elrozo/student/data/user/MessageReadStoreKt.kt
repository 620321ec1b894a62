/*
 * Declares the Context-scoped Preferences DataStore named "message_read_state", which
 * MessageReadStore reads and writes through this extension property.
 */
@file:JvmName("MessageReadStoreKt")

package cn.elrozo.student.data.user

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.messageReadDataStore: DataStore<Preferences> by preferencesDataStore(name = "message_read_state")
