package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory settings storage backend.
 */
class InMemorySettingsBackend(initial: Map<String, Any?> = emptyMap()) : SettingsStorageBackend {
    private val state = MutableStateFlow(initial)
    override val rawValues: Flow<Map<String, Any?>> = state.asStateFlow()

    override suspend fun update(transform: (MutableMap<String, Any?>) -> Unit) {
        // Edits go to a copy, then assigning publishes them at once; an unchanged map compares
        // equal, so nothing is emitted.
        val copy = state.value.toMutableMap()
        transform(copy)
        state.value = copy
    }
}
