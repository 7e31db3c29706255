/*
 * Bundles placement, unique-sequence and per-category counts with a load time in milliseconds.
 */
package com.example.data

data class EmojiCatalogStats(
    val totalPlacements: Int,
    val uniqueSequenceCount: Int,
    val countsByCategory: Map<EmoticonCategory, Int>,
    val loadTimeMs: Long
)
