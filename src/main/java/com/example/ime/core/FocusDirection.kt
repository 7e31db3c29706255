package com.example.ime.core

/** Direction of a focus move. */
enum class FocusDirection {
    /**
     * Reordering these constants changes their ordinal values and the order of entries.
     */
    UP,
    DOWN,
    LEFT,
    RIGHT,
}
