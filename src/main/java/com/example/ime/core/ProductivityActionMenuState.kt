/*
 * Pairs one list item with the actions offered for it, and whether a delete is waiting for
 * confirmation.
 */
package com.example.ime.core

data class ProductivityActionMenuState(
    val item: ProductivityListItem,
    val actions: List<ProductivityEntryAction>,
    val confirmingDelete: Boolean = false
)
