package com.example.ime

import android.content.Context
import com.example.ime.core.FocusDirection
import com.example.ime.core.KeyAction
import com.example.ime.core.KeyboardMode

/**
 * The emoji (FACES) and clipboard / QuickText (CLIPBOARD) panels. [KeyboardController] hands it
 * every panel action, the D-pad while a panel is shown and each repository refresh.
 */
class KeyboardPanelController(
    private val controller: KeyboardController,
    private val context: Context
) {
    /** True when the action was a panel action and has been carried out. */
    fun handle(action: KeyAction): Boolean = false

    /** True when the panel moved its own focus (grid or list); false lets the key focus move. */
    fun handleDpad(direction: FocusDirection): Boolean = false

    /** Called after the keyboard switched to [mode] (FACES or CLIPBOARD). */
    fun onPanelOpened(mode: KeyboardMode) {}

    /** Clipboard, QuickText or emoticon data changed. */
    fun onRepositoryDataUpdated() {}
}
