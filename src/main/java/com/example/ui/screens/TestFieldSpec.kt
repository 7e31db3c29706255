/*
 * Describes one native test field's text, input type, IME options and line mode.
 */
package com.example.ui.screens

internal data class TestFieldSpec(
    val id: String,
    val label: String,
    val hint: String,
    val inputType: Int,
    val imeOptions: Int,
    val multiline: Boolean = false,
)
