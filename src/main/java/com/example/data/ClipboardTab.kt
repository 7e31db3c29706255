package com.example.data

/**
 * Defines the collection tab mapping.
 */
enum class ClipboardTab(val title: String) {
    RECENT("Recent"),
    PINNED("Pinned"),
    /**
     * The SNIPPETS tab displays the title "QuickText" rather than its enum name.
     */
    SNIPPETS("QuickText"),
    ALL("All")
}
