package com.example.ime.core

/**
 * Per-category navigation state that can be saved and restored.
 *
 * @param focusedEntryId    The last focused entry's id, or null if none was focused.
 * @param scrollOffsetUnits The saved scroll offset of the category.
 * @param preferredCol      The preferred grid column at the time the state was saved.
 */
data class EmojiCategoryPosition(
    val focusedEntryId: String? = null,
    val scrollOffsetUnits: Float = 0f,
    val preferredCol: Int = 0
)
