package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory settings storage backend.
 */
class InMemorySettingsBackend(initial: Map<String, Any?> = emptyMap()) : SettingsStorageBackend {
    private val state = MutableStateFlow(initial)
    override val rawValues: Flow<Map<String, Any?>> = state.asStateFlow()

    override suspend fun update(transform: (MutableMap<String, Any?>) -> Unit) {
        // Edits go to a copy, then update publishes them at once, starting over on a fresh copy if
        // another update came in between; an unchanged map compares equal, so nothing is emitted.
        state.update { it.toMutableMap().apply(transform) }
    }
}
