/*
 * Result of one EmojiGridModel.move call: a newly focused cell with scroll offset, an exit to the
 * category tabs, or no change.
 */
package com.example.ime.core

sealed class EmojiGridNavOutcome {
    data class FocusedCell(
        val cell: EmojiGridCell,
        val preferredCol: Int,
        val nextScrollOffsetUnits: Float,
    ) : EmojiGridNavOutcome()

    data object ExitToCategoryTabs : EmojiGridNavOutcome()
    data object NoChange : EmojiGridNavOutcome()
}
