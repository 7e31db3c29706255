package com.example.ime.core

import com.example.data.PrimaryKeyboardLayout

/**
 * Side effects the keyboard needs from its host, such as playing a click or opening settings.
 */
interface KeyboardHostCallbacks {
    fun onPlayKeyClick()
    fun onDismissKeyboard()
    fun onOpenSettings()
    /**
     * The return type is non-null, so a host with no clipboard text must still return a String.
     */
    fun onReadSystemClipboardText(): String
    /** Called when a primary layout is selected. Default no-op. */
    fun onPrimaryLayoutSelected(layout: PrimaryKeyboardLayout) {}
}
