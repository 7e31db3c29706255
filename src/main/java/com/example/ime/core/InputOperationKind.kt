/*
 * Operations a result can report on: text edits, cursor moves, clipboard and editor actions.
 */
package com.example.ime.core

enum class InputOperationKind {
    INSERT_TEXT,
    BACKSPACE,
    FORWARD_DELETE,
    MOVE_CURSOR_LEFT,
    MOVE_CURSOR_RIGHT,
    MOVE_CURSOR_HOME,
    MOVE_CURSOR_END,
    SELECT_ALL,
    COPY,
    CUT,
    PASTE,
    CLEAR_FIELD,
    EDITOR_ACTION,
    PREVIEW_READ
}
