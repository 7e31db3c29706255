package com.example.ime.core

import android.view.inputmethod.EditorInfo

/**
 * Editor action with its key label and IME action id.
 */
enum class ResolvedEditorAction(
    val label: String,
    val imeActionId: Int
) {
    DONE("Done", EditorInfo.IME_ACTION_DONE),
    GO("Go", EditorInfo.IME_ACTION_GO),
    SEARCH("Search", EditorInfo.IME_ACTION_SEARCH),
    NEXT("Next", EditorInfo.IME_ACTION_NEXT),
    PREVIOUS("Prev", EditorInfo.IME_ACTION_PREVIOUS),
    SEND("Send", EditorInfo.IME_ACTION_SEND),
    /**
     * NEWLINE carries IME_ACTION_NONE, so it has no editor action id.
     */
    NEWLINE("↵", EditorInfo.IME_ACTION_NONE);
}
