package com.example.ime.core

/**
 * Immutable snapshot capturing the effective editor session iteration
 * and layout routing conditions being rendered by the keyboard.
 */
data class EditorDiagnosticSnapshot(
    val packageName: String,
    val rawInputType: Int,
    val rawInputTypeHex: String,
    val decodedInputClass: String,
    val decodedInputVariation: String,
    val imeAction: String,
    val privacyFlags: List<String>,
    val sessionState: EditorSessionState,
    val autoPasswordDetected: Boolean,
    val manualPrivateMode: Boolean,
    val effectivePolicy: String,
    val sessionGeneration: Long,
    val activePrimaryLayout: String = "IPTV_CONNECT",
    val inputModality: String = "DPAD",
    val deviceCategory: String = "UNKNOWN",
    val standardShowNumberRow: Boolean = true,
    val viewportDimensions: String = "0x0",
    val appliedSystemInsets: String = "L:0 R:0 B:0",
)
