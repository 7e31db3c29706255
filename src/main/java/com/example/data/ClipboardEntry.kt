package com.example.data

/**
 * Represents a single saved clipboard record.
 *
 * @param isPinned if true, this item is protected from capacity rotations.
 */
data class ClipboardEntry(
    val id: String,
    val content: String,
    val createdAtMs: Long,
    val lastUsedAtMs: Long,
    val isPinned: Boolean = false,
    val textType: ClipboardTextType = ClipboardTypeDetector.detect(content)
)
