/*
 * Defines the two primary keyboard layouts with their display text, and can flip between them or
 * parse a stored name.
 */
package com.example.data

enum class PrimaryKeyboardLayout(
    val shortLabel: String,
    val displayName: String,
    val subtitle: String
) {
    IPTV_CONNECT(
        shortLabel = "IPTV",
        displayName = "IPTV Connect",
        subtitle = "Remote-first TV layout with URL shortcuts, permanent numpad, technical symbols & utility dock"
    ),
    STANDARD(
        shortLabel = "STD",
        displayName = "Standard",
        subtitle = "Full-width everyday Android QWERTY layout with optional number row, secondary keys & compact toolbar"
    );

    /**
     * Returns the other layout, so calling it twice gives back the starting value.
     */
    fun toggled(): PrimaryKeyboardLayout = when (this) {
        IPTV_CONNECT -> STANDARD
        STANDARD -> IPTV_CONNECT
    }

    companion object {
        /**
         * Matches only the exact, case-sensitive entry names; null or any other text gives null.
         */
        fun fromStringOrNull(raw: String?): PrimaryKeyboardLayout? = when (raw) {
            "IPTV_CONNECT" -> IPTV_CONNECT
            "STANDARD" -> STANDARD
            else -> null
        }
    }
}
