/*
 * Holds a Unicode test string with a cursor offset and a selection range.
 */
package com.example.ui.screens

internal data class UnicodeTestSample(
    val id: String,
    val label: String,
    val value: String,
    val cursorOffset: Int,
    val selectStart: Int,
    val selectEnd: Int,
)
