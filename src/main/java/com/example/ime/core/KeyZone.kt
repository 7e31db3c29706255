package com.example.ime.core

/** Which structural region of the keyboard a key lives in. */
enum class KeyZone {
    /**
     * Every KeySpec must name a zone; there is no default.
     */
    TOOLBAR,
    UTILITY_TOOLBAR,
    SHORTCUTS,
    MAIN_LEFT,
    NUMPAD,
    BOTTOM_EDIT,
    UTILITY_DOCK,
    PANEL_BODY
}
