package com.example.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * [SettingsStorageBackend] adapter over a Jetpack DataStore [DataStore]
 * of [Preferences]. Exposes the stored preferences as a plain name-to-value
 * map and writes edited maps back through [edit].
 */
class DataStoreSettingsBackend(
    private val dataStore: DataStore<Preferences>,
) : SettingsStorageBackend {

    /**
     * Each key is reduced to its name only, so readers see plain names and lose the typed key. A
     * failed read surfaces as an empty map, not an error.
     */
    override val rawValues: Flow<Map<String, Any>> = dataStore.data
        .catch { e ->
            // A read failure yields empty preferences; any other error is rethrown.
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { prefs ->
            prefs.asMap().entries.associate { (key, value) ->
                key.name to value
            }
        }

    /**
     * The transform runs inside one DataStore edit, so read, change and write are atomic. If
     * transform throws, nothing is written.
     */
    override suspend fun update(transform: (MutableMap<String, Any?>) -> Unit) {
        dataStore.edit { prefs ->
            val scratch = prefs.asMap().entries.associateTo(mutableMapOf<String, Any?>()) { (key, value) ->
                key.name to value
            }
            // Removing an entry from scratch does not delete it from the store. Only added or
            // changed entries are written back.
            transform(scratch)

            // Write back every supported value; other types are skipped.
            for ((name, value) in scratch) {
                // A stored value of another type, such as a string set, keeps its old value.
                when (value) {
                    is String -> prefs[stringPreferencesKey(name)] = value
                    is Boolean -> prefs[booleanPreferencesKey(name)] = value
                    is Int -> prefs[intPreferencesKey(name)] = value
                    is Long -> prefs[longPreferencesKey(name)] = value
                    is Float -> prefs[floatPreferencesKey(name)] = value
                }
            }
        }
    }
}
