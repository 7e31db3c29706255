/*
 * Keyboard page the internal editor shows: LETTERS or SYMBOLS.
 */
package com.example.ime.core

enum class InternalEditorKeyboardPage {
    LETTERS,
    SYMBOLS
}
