/*
 * Holds the text on each side of the cursor and a masked flag; SECURE_REDACTED is an empty, masked
 * preset.
 */
package com.example.ime.core

data class PreviewSnapshot(
    val beforeCursor: String = "",
    val afterCursor: String = "",
    val isMasked: Boolean = false
) {
    companion object {
        val SECURE_REDACTED = PreviewSnapshot(
            beforeCursor = "",
            afterCursor = "",
            isMasked = true
        )
    }
}
