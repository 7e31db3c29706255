package com.example.ime.core

/**
 * Remembers which clips were found sensitive, so that capture work queued for them is refused:
 * by the clip's timestamp as soon as it is known, and by the text's digest through
 * [SensitiveClipboardGuard] once the text has been read off the main thread.
 */
class ClipboardAutoCaptureGate(
    private val guard: SensitiveClipboardGuard = SensitiveClipboardGuard()
) {
    private val taintedTimestamps = HashSet<Long>()

    /** A null timestamp taints nothing. */
    fun markTimestampTainted(clipTimestampMs: Long?) {
        if (clipTimestampMs == null) return
        synchronized(taintedTimestamps) { taintedTimestamps += clipTimestampMs }
    }

    fun markClipTainted(clipTimestampMs: Long?, rawText: String) {
        markTimestampTainted(clipTimestampMs)
        guard.markSuppressed(rawText)
    }

    fun isTimestampTainted(clipTimestampMs: Long?): Boolean =
        clipTimestampMs != null && synchronized(taintedTimestamps) { clipTimestampMs in taintedTimestamps }

    /** True for text whose digest the guard remembers as suppressed. */
    fun isSuppressedByInProcessGuard(text: String): Boolean =
        guard.shouldSuppressCapture(text, isSensitiveClip = false, isPasswordContext = false)
}
