/*
 * Records where browsing stood: the focused item id, a fractional row scroll offset and the sort
 * order.
 */
package com.example.ime.core

import com.example.data.ProductivitySortOrder

data class ProductivityBrowsePosition(
    val focusedItemId: String? = null,
    val scrollOffsetRows: Float = 0f,
    val sortOrder: ProductivitySortOrder = ProductivitySortOrder.DEFAULT
)
