/*
 * Popup state for one anchor key; selectedOption is null when selectedIndex falls outside options.
 */
package com.example.ime.core

data class SecondaryCharPopupState(
    val anchorKeyId: String,
    val anchorXCenter: Float,
    val options: List<String>,
    val selectedIndex: Int = 0,
) {
    val selectedOption: String?
        get() = options.getOrNull(selectedIndex)
}
