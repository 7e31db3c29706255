package com.example.ime.core

sealed class ProductivityListNavOutcome {
    data object NoChange : ProductivityListNavOutcome()

    /**
     * The index refers to `items`, and the scroll offset is already clamped.
     */
    data class FocusedItem(
        val item: ProductivityListItem,
        val index: Int,
        val nextScrollOffsetRows: Float
    ) : ProductivityListNavOutcome()

    /** UP at first row escapes to the top control row. */
    data object ExitToTopControls : ProductivityListNavOutcome()
}
