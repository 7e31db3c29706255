/*
 * Supplies seven sample quick-text entries for the URL, MAC, IP, email and playlist categories,
 * each tagged with a QuickTextCategory id, plus a warning text against storing secrets.
 */
package com.example.data

object QuickTextExamplePack {
    /**
     * Sample contents use example.com and example.org domains and a private 192.168 address, and
     * the playlist names begin with flag emoji, so content is not plain ASCII.
     */
    val ITEMS = listOf(
        QuickTextExampleTemplate(
            title = "Primary Portal",
            content = "http://portal.example.com:8080",
            categoryId = QuickTextCategory.SERVERS_URLS_ID
        ),
        QuickTextExampleTemplate(
            title = "Backup Portal",
            content = "https://backup.example.org",
            categoryId = QuickTextCategory.SERVERS_URLS_ID
        ),
        QuickTextExampleTemplate(
            title = "Example MAC",
            content = "00:1A:79:12:34:56",
            categoryId = QuickTextCategory.MAC_ADDRESSES_ID
        ),
        QuickTextExampleTemplate(
            title = "Local Server",
            content = "192.168.1.100",
            categoryId = QuickTextCategory.IP_ADDRESSES_ID
        ),
        QuickTextExampleTemplate(
            title = "Example Email",
            content = "support@example.com",
            categoryId = QuickTextCategory.EMAIL_ADDRESSES_ID
        ),
        QuickTextExampleTemplate(
            title = "Playlist: US Entertainment",
            content = "🇺🇸 US Entertainment",
            categoryId = QuickTextCategory.PLAYLIST_NAMES_ID
        ),
        QuickTextExampleTemplate(
            title = "Playlist: UK Sports",
            content = "🇬🇧 UK Sports",
            categoryId = QuickTextCategory.PLAYLIST_NAMES_ID
        )
    )

    /**
     * A compile-time constant, so it can be inlined at use sites or used in annotations.
     */
    const val PASSWORD_WARNING = "QuickText is for non-sensitive reusable text only — do not store passwords, PINs, or private credentials."
}
