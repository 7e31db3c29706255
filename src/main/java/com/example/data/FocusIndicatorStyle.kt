/*
 * Focus indicator styles, each with a display name, parsed leniently from strings.
 */
package com.example.data

enum class FocusIndicatorStyle(val displayName: String) {
    FILL_AND_BORDER("Accent Fill & Border"),
    BORDER_GLOW("Crisp Outline Ring"),
    HIGH_CONTRAST_RING("High-Contrast Double Ring");

    companion object {
        /**
         * Null or unrecognized names fall back to FILL_AND_BORDER.
         */
        fun fromString(value: String?): FocusIndicatorStyle {
            return entries.find { it.name.equals(value, ignoreCase = true) }
                ?: FILL_AND_BORDER
        }
    }
}
