/*
 * Left, right and bottom navigation insets in pixels, zero by default; ZERO is that all-zero
 * instance.
 */
package com.example.ime.core

data class SystemNavigationInsets(
    val leftPx: Int = 0,
    val rightPx: Int = 0,
    val bottomPx: Int = 0,
) {
    fun formatSummary(): String = "L:$leftPx R:$rightPx B:$bottomPx"

    companion object {
        val ZERO = SystemNavigationInsets()
    }
}
