/*
 * Wraps an InputConnection that is fetched from the provider on every call and reports how each
 * edit went: no connection, accepted, rejected, or threw. Each editing operation has two forms: a
 * ...Call method that returns a LowLevelCallResult through executeOnLiveConnection, and a Boolean
 * method that is true only for Accepted. Read methods do not use LowLevelCallResult; they turn a
 * missing connection or an exception into null, or into 0 for caps mode. No connection is cached,
 * so a call made after the editor goes away sees Unavailable or null.
 */
package com.example.ime.core

import android.os.Build
import android.view.KeyEvent
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection

/**
 * Сырая (low-level) реализация цели редактирования поверх android.view.inputmethod.InputConnection.
 * Не принимает решений об ошибках — только возвращает LowLevelCallResult.
 */
class AndroidInputConnectionTarget(
    private val connectionProvider: () -> InputConnection?
) : EditorInputTarget {

    /**
     * Asks the provider for the connection anew on each call and catches any Throwable, not just
     * RemoteException. A false return from the platform call becomes Rejected, not Failed.
     */
    private inline fun executeOnLiveConnection(block: (InputConnection) -> Boolean): LowLevelCallResult {
        val conn = connectionProvider() ?: return LowLevelCallResult.Unavailable
        return try {
            if (block(conn)) LowLevelCallResult.Accepted else LowLevelCallResult.Rejected
        } catch (t: Throwable) {
            LowLevelCallResult.Failed(t)
        }
    }

    /**
     * This getter always returns true and makes no platform version check of its own.
     */
    override val supportsDeleteSurroundingTextInCodePoints: Boolean
        get() = true

    override fun isConnectionAvailable(): Boolean = connectionProvider() != null

    override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
        // Unavailable, Rejected and Failed(...) all compare unequal to Accepted, so all three
        // yield false. Every Boolean wrapper below works the same way.
        return commitTextCall(text, newCursorPosition) == LowLevelCallResult.Accepted
    }

    override fun commitTextCall(text: CharSequence, newCursorPosition: Int): LowLevelCallResult =
        executeOnLiveConnection { it.commitText(text, newCursorPosition) }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        return deleteSurroundingTextCall(beforeLength, afterLength) == LowLevelCallResult.Accepted
    }

    override fun deleteSurroundingTextCall(beforeLength: Int, afterLength: Int): LowLevelCallResult =
        executeOnLiveConnection { it.deleteSurroundingText(beforeLength, afterLength) }

    override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
        return deleteSurroundingTextInCodePointsCall(beforeLength, afterLength) == LowLevelCallResult.Accepted
    }

    override fun deleteSurroundingTextInCodePointsCall(beforeLength: Int, afterLength: Int): LowLevelCallResult =
        executeOnLiveConnection { it.deleteSurroundingTextInCodePoints(beforeLength, afterLength) }

    override fun getTextBeforeCursor(length: Int): CharSequence? {
        // This returns "" before the provider is consulted, so a zero or negative length gives
        // empty text even when no connection exists, while a positive length with no connection
        // gives null.
        if (length <= 0) return ""
        val conn = connectionProvider() ?: return null
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Requests length characters before the cursor and none after, with flags 0. The
                // returned text starts at its own offset, so selectionStart is the cursor's index
                // inside that text.
                val st = conn.getSurroundingText(length, 0, 0)
                if (st != null) {
                    val text = st.text
                    // Clamps the cursor index to the text bounds before slicing. For example, a
                    // selectionStart of 12 on 8 characters becomes 8 and the whole text is
                    // returned, while -1 becomes 0 and the result is empty.
                    val sel = st.selectionStart.coerceIn(0, text.length)
                    text.subSequence(0, sel)
                } else {
                    // A null SurroundingText falls back to the older per-side query instead of
                    // returning null.
                    conn.getTextBeforeCursor(length, 0)
                }
            } else {
                conn.getTextBeforeCursor(length, 0)
            }
        } catch (_: Throwable) {
            null
        }
    }

    override fun getTextAfterCursor(length: Int): CharSequence? {
        if (length <= 0) return ""
        val conn = connectionProvider() ?: return null
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val st = conn.getSurroundingText(0, length, 0)
                if (st != null) {
                    val text = st.text
                    // This mirrors the before-cursor case: selectionEnd marks where the
                    // after-cursor text begins, so slicing from it to the end drops any selected
                    // span.
                    val sel = st.selectionEnd.coerceIn(0, text.length)
                    text.subSequence(sel, text.length)
                } else {
                    conn.getTextAfterCursor(length, 0)
                }
            } else {
                conn.getTextAfterCursor(length, 0)
            }
        } catch (_: Throwable) {
            null
        }
    }

    override fun getSelectedText(): CharSequence? =
        connectionProvider()?.let { conn ->
            try { conn.getSelectedText(0) } catch (_: Throwable) { null }
        }

    override fun getExtractedText(): CharSequence? =
        connectionProvider()?.let { conn ->
            try {
                // Sends a default request with flags 0 and keeps only the text, dropping the
                // offsets and selection that came with it.
                conn.getExtractedText(ExtractedTextRequest(), 0)?.text
            } catch (_: Throwable) {
                null
            }
        }

    override fun getCursorCapsMode(reqModes: Int): Int {
        // A zero mask returns 0 before the provider is consulted. A missing connection or an
        // exception also yields 0, so callers cannot tell these cases from "no caps".
        if (reqModes == 0) return 0
        val conn = connectionProvider() ?: return 0
        return try {
            conn.getCursorCapsMode(reqModes)
        } catch (_: Throwable) {
            0
        }
    }

    override fun performEditorAction(actionId: Int): Boolean {
        return performEditorActionCall(actionId) == LowLevelCallResult.Accepted
    }

    override fun performEditorActionCall(actionId: Int): LowLevelCallResult =
        executeOnLiveConnection { it.performEditorAction(actionId) }

    override fun performContextMenuAction(id: Int): Boolean {
        return performContextMenuActionCall(id) == LowLevelCallResult.Accepted
    }

    override fun performContextMenuActionCall(id: Int): LowLevelCallResult =
        executeOnLiveConnection { it.performContextMenuAction(id) }

    override fun sendKeyEvent(event: KeyEvent): Boolean {
        return sendKeyEventCall(event) == LowLevelCallResult.Accepted
    }

    override fun sendKeyEventCall(event: KeyEvent): LowLevelCallResult =
        executeOnLiveConnection { it.sendKeyEvent(event) }

    override fun setSelection(start: Int, end: Int): Boolean {
        return setSelectionCall(start, end) == LowLevelCallResult.Accepted
    }

    override fun setSelectionCall(start: Int, end: Int): LowLevelCallResult =
        executeOnLiveConnection { it.setSelection(start, end) }

    override fun beginBatchEdit(): Boolean {
        return beginBatchEditCall() == LowLevelCallResult.Accepted
    }

    override fun beginBatchEditCall(): LowLevelCallResult =
        executeOnLiveConnection { it.beginBatchEdit() }

    override fun endBatchEdit(): Boolean {
        return endBatchEditCall() == LowLevelCallResult.Accepted
    }

    // The platform's return tells whether a batch is still open, so false after the outermost
    // batch is a normal end, not a rejection.
    override fun endBatchEditCall(): LowLevelCallResult =
        executeOnLiveConnection { it.endBatchEdit(); true }

    override fun finishComposingText(): Boolean {
        return finishComposingTextCall() == LowLevelCallResult.Accepted
    }

    override fun finishComposingTextCall(): LowLevelCallResult =
        executeOnLiveConnection { it.finishComposingText() }
}
