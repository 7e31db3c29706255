/*
 * One catalog or user-list emoji; version and legacy flag take defaults when omitted.
 */
package com.example.data

data class EmojiCatalogEntry(
    val id: String,
    val sequence: String,
    val name: String,
    val category: EmoticonCategory,
    val subsection: String,
    val priority: Int,
    val minUnicodeVersion: String = "6.0",
    val isLegacyTextEmoticon: Boolean = false
)
