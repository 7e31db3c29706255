/*
 * Enumerates emoticon categories, each with a full label, a short label and a flag marking primary
 * browse categories. Companion lists group the entries for browsing, shortcuts and tab order, and
 * fromString parses names.
 */
package com.example.data

enum class EmoticonCategory(
    val label: String,
    val shortLabel: String,
    val isPrimaryBrowseCategory: Boolean
) {
    RECENT("Recent", "Recent", false),
    FAVORITES("Favorites", "Favs", false),
    FACES_PEOPLE("Faces & People", "Faces", true),
    IPTV_SYMBOLS("IPTV & Symbols", "IPTV & Sym", true),
    SPORTS_MORE("Sports & More", "Sports+", true),
    FLAGS("Flags", "Flags", true);

    companion object {
        val PRIMARY_CATEGORIES = listOf(
            FACES_PEOPLE,
            IPTV_SYMBOLS,
            SPORTS_MORE,
            FLAGS
        )

        val SHORTCUT_CATEGORIES = listOf(
            RECENT,
            FAVORITES
        )

        /**
         * Shortcut categories come first, then the primary ones, in declaration order.
         */
        val TAB_BAR_ORDER = listOf(
            RECENT,
            FAVORITES,
            FACES_PEOPLE,
            IPTV_SYMBOLS,
            SPORTS_MORE,
            FLAGS
        )

        /**
         * Matches the constant name, not the label, ignoring case; null or unknown input yields
         * null.
         */
        fun fromString(raw: String?): EmoticonCategory? {
            return entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
        }
    }
}
