/*
 * Holds a clipboard item's flags and length; its text comes from the provider only when
 * readAuthorizedDirectText is called.
 */
package com.example.ime.core

data class ClipboardPayloadCandidate(
    val isSensitiveMetadata: Boolean,
    val hasDirectPlainText: Boolean,
    val hasUriOrIntent: Boolean,
    val directTextLength: Int,
    val clipTimestampMs: Long?,
    private val directTextProvider: () -> String
) {
    fun readAuthorizedDirectText(): String = directTextProvider()
}
