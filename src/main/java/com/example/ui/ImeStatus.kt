package com.example.ui

/**
 * Snapshot of the IME's enabled/default state from system settings.
 */
data class ImeStatus(
    val isEnabled: Boolean = false,
    val isDefault: Boolean = false,
    val expectedImeId: String = "",
    val currentDefaultImeId: String = "",
)
