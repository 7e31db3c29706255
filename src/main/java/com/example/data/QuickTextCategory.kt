/*
 * Defines quick-text categories as an id, a name, a built-in flag and an order index, with eight
 * fixed built-ins and a helper that picks a built-in id from detected clipboard content.
 */
package com.example.data

data class QuickTextCategory(
    val id: String,
    val name: String,
    val isBuiltIn: Boolean = false,
    val orderIndex: Int = 0
) {
    companion object {
        /**
         * Short id strings for the built-ins; other code, such as QuickTextExamplePack's
         * categoryId values, refers to categories by these exact strings.
         */
        const val GENERAL_ID = "gen"
        const val SERVERS_URLS_ID = "url"
        const val IP_ADDRESSES_ID = "ip"
        const val MAC_ADDRESSES_ID = "mac"
        const val EMAIL_ADDRESSES_ID = "email"
        const val PLAYLIST_NAMES_ID = "playlist"
        const val USERNAMES_ID = "user"
        const val OTHER_ID = "other"
        // Filter id meaning "all categories".
        const val ALL_FILTER_ID = "__all__"

        /**
         * The orderIndex values put MAC Addresses (2) before IP Addresses (3), unlike the order in
         * which the id constants are declared.
         */
        val BUILT_IN = listOf(
            QuickTextCategory(id = GENERAL_ID,         name = "General",        isBuiltIn = true, orderIndex = 0),
            QuickTextCategory(id = SERVERS_URLS_ID,    name = "Servers & URLs", isBuiltIn = true, orderIndex = 1),
            QuickTextCategory(id = MAC_ADDRESSES_ID,   name = "MAC Addresses",  isBuiltIn = true, orderIndex = 2),
            QuickTextCategory(id = IP_ADDRESSES_ID,    name = "IP Addresses",   isBuiltIn = true, orderIndex = 3),
            QuickTextCategory(id = EMAIL_ADDRESSES_ID, name = "Email Addresses",isBuiltIn = true, orderIndex = 4),
            QuickTextCategory(id = PLAYLIST_NAMES_ID,  name = "Playlist Names", isBuiltIn = true, orderIndex = 5),
            QuickTextCategory(id = USERNAMES_ID,       name = "Usernames",      isBuiltIn = true, orderIndex = 6),
            QuickTextCategory(id = OTHER_ID,           name = "Other",          isBuiltIn = true, orderIndex = 7),
        )

        /**
         * Built from BUILT_IN once, when the companion initializes; an id outside this set is not
         * one of the eight built-ins.
         */
        val BUILT_IN_IDS = BUILT_IN.map { it.id }.toSet()

        /**
         * Maps each ClipboardTypeDetector result to a built-in id, and the when has no else
         * branch, so a new ClipboardTextType value won't compile until it is mapped. For example,
         * content detected as IPV4 gives "ip", and plain text falls back to "gen".
         */
        fun suggestedForContent(content: String): String {
            return when (ClipboardTypeDetector.detect(content)) {
                ClipboardTextType.URL         -> SERVERS_URLS_ID
                ClipboardTextType.MAC_ADDRESS -> MAC_ADDRESSES_ID
                ClipboardTextType.IPV4        -> IP_ADDRESSES_ID
                ClipboardTextType.EMAIL       -> EMAIL_ADDRESSES_ID
                ClipboardTextType.PLAIN_TEXT  -> GENERAL_ID
            }
        }
    }
}
