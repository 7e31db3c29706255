/*
 * Gives the keyboard one interface for talking to an editor, with raw methods that report success
 * as a Boolean and matching *Call wrappers that turn each result into a LowLevelCallResult.
 * Implementers must supply the core edit, query and key methods, while batch-edit, composing,
 * extracted-text and caps-mode methods have fixed defaults. Every wrapper goes through
 * wrapLowLevelCall, so callers branch on an outcome instead of catching exceptions.
 */
package com.example.ime.core

import android.view.KeyEvent

/**
 * Strict structural boundary abstraction for IME editor states.
 */
interface EditorInputTarget {
    fun commitText(text: CharSequence, newCursorPosition: Int): Boolean
    fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean
    /**
     * Code-point deletion is unsupported by default: the flag is false and the method returns
     * false, so deleteSurroundingTextInCodePointsCall yields Rejected unless a target overrides
     * both.
     */
    val supportsDeleteSurroundingTextInCodePoints: Boolean get() = false
    fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean = false
    fun performEditorAction(actionId: Int): Boolean
    fun performContextMenuAction(id: Int): Boolean
    fun sendKeyEvent(event: KeyEvent): Boolean
    fun getTextBeforeCursor(length: Int): CharSequence?
    fun getTextAfterCursor(length: Int): CharSequence?
    fun getSelectedText(): CharSequence?
    fun setSelection(start: Int, end: Int): Boolean
    /**
     * These defaults return true, so the matching wrappers report Accepted even for targets with
     * no batch or composing support.
     */
    fun beginBatchEdit(): Boolean = true
    fun endBatchEdit(): Boolean = true
    fun finishComposingText(): Boolean = true
    fun getExtractedText(): CharSequence? = null
    fun getCursorCapsMode(reqModes: Int): Int = 0

    /**
     * Check if inputConnection is still available.
     */
    fun isConnectionAvailable(): Boolean = true

    /**
     * Wraps target calls to capture errors and rejections.
     */
    fun commitTextCall(text: CharSequence, newCursorPosition: Int): LowLevelCallResult = wrapLowLevelCall { commitText(text, newCursorPosition) }
    fun deleteSurroundingTextCall(beforeLength: Int, afterLength: Int): LowLevelCallResult = wrapLowLevelCall { deleteSurroundingText(beforeLength, afterLength) }
    fun deleteSurroundingTextInCodePointsCall(beforeLength: Int, afterLength: Int): LowLevelCallResult = wrapLowLevelCall { deleteSurroundingTextInCodePoints(beforeLength, afterLength) }
    fun performEditorActionCall(actionId: Int): LowLevelCallResult = wrapLowLevelCall { performEditorAction(actionId) }
    fun performContextMenuActionCall(id: Int): LowLevelCallResult = wrapLowLevelCall { performContextMenuAction(id) }
    fun sendKeyEventCall(event: KeyEvent): LowLevelCallResult = wrapLowLevelCall { sendKeyEvent(event) }
    fun setSelectionCall(start: Int, end: Int): LowLevelCallResult = wrapLowLevelCall { setSelection(start, end) }
    fun beginBatchEditCall(): LowLevelCallResult = wrapLowLevelCall { beginBatchEdit() }
    fun endBatchEditCall(): LowLevelCallResult = wrapLowLevelCall { endBatchEdit() }
    fun finishComposingTextCall(): LowLevelCallResult = wrapLowLevelCall { finishComposingText() }

    /**
     * The availability check comes first, so an unavailable target never runs the raw call. Any
     * Throwable, Errors included, becomes Failed(t), while a false return becomes Rejected.
     */
    private fun wrapLowLevelCall(block: () -> Boolean): LowLevelCallResult {
        if (!isConnectionAvailable()) return LowLevelCallResult.Unavailable
        return try {
            if (block()) LowLevelCallResult.Accepted else LowLevelCallResult.Rejected
        } catch (t: Throwable) {
            LowLevelCallResult.Failed(t)
        }
    }
}
