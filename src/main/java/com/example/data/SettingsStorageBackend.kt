package com.example.data

import kotlinx.coroutines.flow.Flow

/**
 * Storage of raw settings values, read as a flow and changed through [update].
 */
interface SettingsStorageBackend {
    val rawValues: Flow<Map<String, Any?>>
    /**
     * transform changes the given map in place and returns nothing.
     */
    suspend fun update(transform: (MutableMap<String, Any?>) -> Unit)
}
