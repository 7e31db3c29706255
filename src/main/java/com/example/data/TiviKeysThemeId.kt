/*
 * Lists the selectable themes with their display text and parses stored names back into themes,
 * matching case-insensitively and defaulting to Carbon.
 */
package com.example.data

enum class TiviKeysThemeId(val displayName: String, val subtitle: String) {
    CARBON("Carbon", "Neutral studio dark gray (Default)"),
    CONNECT_TEAL("Connect Teal", "Signature charcoal & vibrant teal"),
    ELECTRIC_BLUE("Electric Blue", "Deep navy & crisp cyan"),
    HIGH_CONTRAST("High Contrast", "Maximum visibility for distance viewing");

    companion object {
        fun fromStringOrNull(value: String?): TiviKeysThemeId? {
            if (value.isNullOrBlank()) return null
            // Matches the constant name, not displayName, so "connect_teal" parses but "Connect
            // Teal" does not.
            return values().firstOrNull { it.name.equals(value, ignoreCase = true) }
        }

        fun fromString(value: String?, fallback: TiviKeysThemeId = CARBON): TiviKeysThemeId {
            return fromStringOrNull(value) ?: fallback
        }
    }
}
