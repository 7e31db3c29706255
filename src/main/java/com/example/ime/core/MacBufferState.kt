package com.example.ime.core

/**
 * Holds the in-progress MAC address while editing.
 * hexDigits stores only the raw hexadecimal characters (no separators).
 */
data class MacBufferState(
    val hexDigits: String = "",          // e.g. "AABBCCDDEEFF", max 12 chars
    val cursorIndex: Int = 0,            // caret position within hexDigits (0..length)
    val uppercase: Boolean = true,
    val isDraftSelected: Boolean = false, // whether current draft is waiting for overwrite
    val replaceHostFieldOnInsert: Boolean = false, // whether insertion should replace host field contents
    val validationMessage: String? = null
) {
    companion object {
        const val MAX_HEX_LENGTH = 12
    }

    /**
     * True only at exactly 12 digits.
     */
    val isComplete: Boolean get() = hexDigits.length == MAX_HEX_LENGTH

    /** Formatted string ready for insertion, e.g. "AA:BB:CC:DD:EE:FF" */
    fun formattedForInsertion(): String {
        val cased = if (uppercase) hexDigits.uppercase() else hexDigits.lowercase()
        // A partial buffer leaves a short last group, e.g. "AAB" gives "AA:B".
        return cased.chunked(2).joinToString(":")
    }

    /** Displayed slots with underscores for empty pairs, e.g. ["AA", "__", "__", ...] */
    fun formattedDisplaySlots(): List<String> {
        val cased = if (uppercase) hexDigits.uppercase() else hexDigits.lowercase()
        // Padding always yields six slots, e.g. "AAB" gives ["AA", "B_", "__", "__", "__", "__"].
        val padded = cased.padEnd(MAX_HEX_LENGTH, '_')
        return padded.chunked(2)
    }

    /** Display string with spaces around colons */
    fun formattedDisplayString(): String {
        return formattedDisplaySlots().joinToString(" : ")
    }
}
