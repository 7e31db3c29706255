/*
 * Holds the Faces panel's state as one immutable value: the selected category, catalog items and
 * entries, favorites, grid geometry, scroll offset and focus. The focused cell is not stored but
 * looked up from the grid model by entry id.
 */
package com.example.ime.core

import com.example.data.EmojiCatalogEntry
import com.example.data.EmoticonCategory

/** State of the Faces panel. */
data class FacesPanelState(
    val selectedCategory: EmoticonCategory = EmoticonCategory.FACES_PEOPLE,
    val lastSelectedPrimaryCategory: EmoticonCategory = EmoticonCategory.FACES_PEOPLE,
    val items: List<String> = emptyList(),
    val entries: List<EmojiCatalogEntry> = emptyList(),
    val favoriteSet: Set<String> = emptySet(),
    val columns: Int = EmojiGridModel.DEFAULT_TV_COLUMNS,
    val viewportRows: Float = EmojiGridModel.DEFAULT_VIEWPORT_ROWS,
    val focusedEntryId: String? = null,
    val preferredGridCol: Int = 0,
    val scrollOffsetUnits: Float = 0f,
    val isFocusInGrid: Boolean = false,
    val categoryPositions: Map<EmoticonCategory, EmojiCategoryPosition> = emptyMap(),
    val gridModel: EmojiGridModel = EmojiGridModel.EMPTY,
) {
    /**
     * Yields null whenever focus is outside the grid, even if focusedEntryId is set; otherwise the
     * id is resolved against the current gridModel.
     */
    val focusedCell: EmojiGridCell?
        get() = if (isFocusInGrid) gridModel.findCellByEntryId(focusedEntryId) else null
}
