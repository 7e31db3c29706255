/*
 * Decides whether a clip stays out of clipboard history, remembering the digest of the last
 * blocked text so the same text stays blocked until a different non-sensitive clip arrives. Each
 * clip goes through shouldSuppressCapture, while markSuppressed and clear set or reset the
 * remembered digest directly.
 */
package com.example.ime.core

import java.security.MessageDigest

/**
 * Best-effort suppression policy for clipboard history capture.
 * Stores the SHA-256 digest (hex) of the most recently suppressed clip text to avoid
 * echoing raw sensitive content in runtime state.
 */
class SensitiveClipboardGuard {
    @Volatile
    private var suppressedDigestHex: String? = null

    fun markSuppressed(rawText: String?) {
        if (rawText.isNullOrEmpty()) return
        suppressedDigestHex = sha256Hex(rawText)
    }

    fun shouldSuppressCapture(
        rawText: String?,
        isSensitiveClip: Boolean,
        isPasswordContext: Boolean,
    ): Boolean {
        // Null or empty text is suppressed without changing the stored digest.
        if (rawText.isNullOrEmpty()) return true

        val digest = sha256Hex(rawText)
        if (isSensitiveClip || isPasswordContext) {
            suppressedDigestHex = digest
            return true
        }

        val suppressed = suppressedDigestHex
        if (suppressed != null && suppressed == digest) {
            return true
        }

        // A different non-sensitive clip drops the earlier digest, so a later copy of the blocked
        // text is captured again.
        suppressedDigestHex = null
        return false
    }

    fun clear() {
        suppressedDigestHex = null
    }

    companion object {
        internal fun sha256Hex(input: String): String {
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest(input.toByteArray(Charsets.UTF_8))
            val chars = CharArray(bytes.size * 2)
            val hex = "0123456789abcdef"
            for (i in bytes.indices) {
                val value = bytes[i].toInt() and 0xFF
                chars[i * 2] = hex[value ushr 4]
                chars[i * 2 + 1] = hex[value and 0x0F]
            }
            return String(chars)
        }
    }
}
