package com.example.ime.core

/**
 * message is null on success, otherwise the text to show.
 */
data class IpValidationResult(
    val isValid: Boolean,
    val message: String? = null
)

/**
 * Pure IPv4 input state.
 * Keeps ASCII chars only, supports optional `host:port`, explicit cursor moves,
 * and strict IPv4 validation (no auto-dots, no domain names, no IPv6).
 */
