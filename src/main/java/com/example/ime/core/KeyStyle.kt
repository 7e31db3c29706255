package com.example.ime.core

/** Visual treatment requested for a key. */
enum class KeyStyle {
    /**
     * Default style for a KeySpec that sets none.
     */
    PRIMARY,
    SECONDARY_TEAL,
    ACTION_ACCENT,
    DOCK,
    NUMPAD,
    TOOLBAR,
    DANGER,
    /** Active category tab. */
    TAB_ACTIVE,
    /** Idle category tab. */
    TAB_INACTIVE,
    /** Clipboard preview card. */
    CLIPBOARD_CARD
}
