/*
 * Holds a capture decision plus optional authorized text and clip timestamp, both null unless
 * supplied.
 */
package com.example.ime.core

data class ClipboardCaptureEvaluation(
    val decision: ClipboardCaptureDecision,
    val authorizedText: String? = null,
    val clipTimestampMs: Long? = null
)
