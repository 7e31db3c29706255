/*
 * Exposes a single Preferences DataStore per process as a Context extension, stored under the name
 * tivikeys_settings.
 */
package com.example.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.tiviKeysSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "tivikeys_settings")
