package com.example.ime.core

import com.example.data.EmojiCatalogEntry

/**
 * A single emoji cell in the resolved grid.
 *
 * @param entry           The catalog entry displayed in this cell.
 * @param emojiRowIndex   Zero-based row index among emoji rows.
 * @param colIndex        Zero-based column index within this row.
 * @param globalItemIndex Absolute flat position in the full category list.
 */
data class EmojiGridCell(
    val entry: EmojiCatalogEntry,
    val emojiRowIndex: Int,
    val colIndex: Int,
    val globalItemIndex: Int
)
