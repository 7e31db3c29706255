/*
 * Sort orders for productivity lists, each with a full and a short label, cycled DEFAULT, then
 * RECENTLY_MODIFIED, then ALPHABETICAL, then back.
 */
package com.example.data

enum class ProductivitySortOrder(val label: String, val shortLabel: String) {
    DEFAULT("Recent", "Recent"),
    RECENTLY_MODIFIED("Modified", "Mod"),
    ALPHABETICAL("Alphabetical", "A-Z");

    fun next(): ProductivitySortOrder = when (this) {
        DEFAULT -> RECENTLY_MODIFIED
        RECENTLY_MODIFIED -> ALPHABETICAL
        ALPHABETICAL -> DEFAULT
    }
}
