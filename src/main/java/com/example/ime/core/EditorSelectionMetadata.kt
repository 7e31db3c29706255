package com.example.ime.core

/**
 * Metadata structure capturing the editor's text selection and range boundaries.
 *
 * @property selectionStart The offset representing the start of the selection, or -1 if unknown.
 * @property selectionEnd The offset representing the end of the selection, or -1 if unknown.
 */
data class EditorSelectionMetadata(
    val selectionStart: Int = -1,
    val selectionEnd: Int = -1
) {
    /** Returns true if both editor offsets are non-negative */
    val isKnown: Boolean
        get() = selectionStart >= 0 && selectionEnd >= 0

    /** Returns true if an active text selection is present (start != end) */
    val hasSelection: Boolean
        get() = isKnown && selectionStart != selectionEnd

    /** Gets the lower offset of the selection, or -1 if unknown */
    val minOffset: Int
        get() = if (isKnown) minOf(selectionStart, selectionEnd) else -1

    /** Gets the higher offset of the selection, or -1 if unknown */
    val maxOffset: Int
        get() = if (isKnown) maxOf(selectionStart, selectionEnd) else -1

    /**
     * This equals any EditorSelectionMetadata() because data classes compare by value. Comparing
     * against UNKNOWN matches only (-1, -1); pairs like (-2, 5) still report isKnown false but are
     * not equal to it.
     */
    companion object {
        /** Sentinel representing missing or unknown editor selections */
        val UNKNOWN: EditorSelectionMetadata = EditorSelectionMetadata()
    }
}
