/*
 * Turns editing commands from an input method (insert, delete, cursor moves, clipboard actions,
 * clearing a field, editor actions) into calls on whichever editor target the provider currently
 * supplies, and turns each low-level call result into an InputOperationResult carrying a kind, an
 * outcome, an optional user message and a fallback flag. Every operation resolves the target again
 * through resolveLiveTarget, so swapping the provider with updateTargetProvider takes effect on
 * the next call and no target is held between calls. Deletions and cursor moves read a bounded
 * window of text around the cursor and ask UnicodeTextProcessor how many UTF-16 units one step
 * covers. When reading is to be avoided or the text cannot be read, they fall back to code-point
 * deletes or to down/up key event pairs. The Boolean methods near the end reduce each detailed
 * result to whether it was accepted.
 */
package com.example.ime.core

import android.view.KeyEvent

/**
 * Performs editor operations on the live [EditorInputTarget] supplied by the target provider.
 */
class InputConnectionController(
    private var targetProvider: () -> EditorInputTarget?,
    private val segmentationStrategy: UnicodeTextProcessor.SegmentationStrategy =
        UnicodeTextProcessor.SegmentationStrategy.AUTO,
) {
    /**
     * Only the provider is replaced. Because every operation calls resolveLiveTarget afresh, the
     * next call uses the new provider, with no further reset needed.
     */
    fun updateTargetProvider(provider: () -> EditorInputTarget?) {
        targetProvider = provider
    }

    /**
     * Returns null both when the provider yields no target and when the target reports its
     * connection is gone. Most callers turn null into an UNAVAILABLE result. computeAutoShiftState
     * turns it into ShiftState.OFF, and readSafePreview turns it into an empty PreviewSnapshot.
     */
    private fun resolveLiveTarget(): EditorInputTarget? {
        val target = targetProvider() ?: return null
        if (!target.isConnectionAvailable()) return null
        return target
    }

    /**
     * Input is checked before any target is resolved, so empty or malformed text reports
     * UNSUPPORTED even when no field is connected. Only then is a missing target reported as
     * UNAVAILABLE.
     */
    fun insertTextResult(text: String): InputOperationResult {
        if (text.isEmpty()) return InputOperationResult(
            kind = InputOperationKind.INSERT_TEXT,
            outcome = InputOperationOutcome.UNSUPPORTED,
            userMessage = "Invalid text could not be inserted.",
        )
        // Text that is not valid UTF-16, such as text with an unpaired surrogate, is refused here
        // rather than passed to the host.
        if (!UnicodeTextProcessor.isValidUtf16(text)) {
            return InputOperationResult(
                kind = InputOperationKind.INSERT_TEXT,
                outcome = InputOperationOutcome.UNSUPPORTED,
                userMessage = "Invalid text could not be inserted.",
            )
        }
        val target = resolveLiveTarget()
            ?: return unavailable(InputOperationKind.INSERT_TEXT)
        // The argument 1 is the new cursor position in the InputConnection.commitText sense, which
        // places the cursor just after the inserted text.
        return target.commitTextCall(text, 1).toInputResult(
            kind = InputOperationKind.INSERT_TEXT,
            rejectedMessage = "Text could not be inserted.",
            failedMessage = "Text could not be inserted.",
        )
    }

    /**
     * Replaces the whole field by running Select All and then committing over the selection. Every
     * result is labelled INSERT_TEXT, so callers cannot tell a replacement apart from a plain
     * insert by its kind.
     */
    fun replaceAllTextResult(text: String): InputOperationResult {
        if (text.isEmpty() || !UnicodeTextProcessor.isValidUtf16(text)) {
            return InputOperationResult(
                kind = InputOperationKind.INSERT_TEXT,
                outcome = InputOperationOutcome.UNSUPPORTED,
                userMessage = "Invalid text could not be inserted.",
            )
        }
        val target = resolveLiveTarget()
            ?: return unavailable(InputOperationKind.INSERT_TEXT)
        // The commit is attempted only after Select All is accepted. Committing without a
        // selection would insert at the cursor instead of replacing the field's text.
        return when (target.performContextMenuActionCall(android.R.id.selectAll)) {
            // At this point the selection has already changed. A Failed commit is therefore
            // reported as INDETERMINATE rather than FAILED, because the field may hold the
            // selection, the new text, or neither.
            LowLevelCallResult.Accepted -> when (target.commitTextCall(text, 1)) {
                LowLevelCallResult.Accepted -> InputOperationResult(
                    kind = InputOperationKind.INSERT_TEXT,
                    outcome = InputOperationOutcome.ACCEPTED,
                )
                is LowLevelCallResult.Rejected -> InputOperationResult(
                    kind = InputOperationKind.INSERT_TEXT,
                    outcome = InputOperationOutcome.REJECTED,
                    userMessage = "Text could not be inserted.",
                )
                LowLevelCallResult.Unavailable -> unavailable(InputOperationKind.INSERT_TEXT)
                is LowLevelCallResult.Failed -> InputOperationResult(
                    kind = InputOperationKind.INSERT_TEXT,
                    outcome = InputOperationOutcome.INDETERMINATE,
                    userMessage = "Text could not be inserted.",
                )
            }
            // When Select All itself fails, nothing has been changed yet, so Failed maps to FAILED
            // here, unlike the INDETERMINATE used for a failed commit after the selection.
            LowLevelCallResult.Unavailable -> unavailable(InputOperationKind.INSERT_TEXT)
            is LowLevelCallResult.Rejected -> InputOperationResult(
                kind = InputOperationKind.INSERT_TEXT,
                outcome = InputOperationOutcome.REJECTED,
                userMessage = "Host field does not support Select All replacement",
            )
            is LowLevelCallResult.Failed -> InputOperationResult(
                kind = InputOperationKind.INSERT_TEXT,
                outcome = InputOperationOutcome.FAILED,
                userMessage = "Host field does not support Select All replacement",
            )
        }
    }

    /**
     * Returns OFF as soon as any gate closes, checked in this order: policy, then editor context,
     * then target availability. Only the host's caps mode is consulted, and the text itself is
     * never read here.
     */
    fun computeAutoShiftState(editorContext: EditorContext, policy: PrivacyPolicy): ShiftState {
        if (!policy.allowAutoCapitalize || policy.avoidReadingSurroundingText) return ShiftState.OFF
        if (editorContext.isPasswordField || !editorContext.isAutoCapEligible) return ShiftState.OFF

        val target = resolveLiveTarget() ?: return ShiftState.OFF
        // Any exception from the host is treated as caps mode 0, so a misbehaving field leaves
        // shift off instead of crashing the keyboard.
        val mode = try {
            target.getCursorCapsMode(editorContext.capFlags)
        } catch (e: Throwable) {
            0
        }
        // Any non-zero flag set from the host counts. For example, a mode equal to the
        // sentence-caps flag yields ONE_SHOT, while 0 yields OFF.
        return if (mode != 0) ShiftState.ONE_SHOT else ShiftState.OFF
    }

    fun insertSpaceResult(): InputOperationResult = insertTextResult(" ")

    /**
     * The same newline insert is reused by performEditorActionResult when the resolved action is
     * NEWLINE.
     */
    fun insertNewlineResult(): InputOperationResult = insertTextResult("\n")

    /**
     * Tries four paths in order: the no-read path when avoidReadingText is set, deleting a
     * selection, a one-unit delete when the preceding text is unreadable, and otherwise a delete
     * sized by UnicodeTextProcessor so a whole grapheme or code point goes at once.
     */
    fun backspaceResult(
        avoidReadingText: Boolean = false,
        selectionMetadata: EditorSelectionMetadata = EditorSelectionMetadata.UNKNOWN,
    ): InputOperationResult {
        val target = resolveLiveTarget()
            ?: return unavailable(InputOperationKind.BACKSPACE)
        // With avoidReadingText the text is never queried, not even the selected text. Selection
        // is known only from selectionMetadata.
        if (avoidReadingText) {
            return performSecureDelete(
                target = target,
                kind = InputOperationKind.BACKSPACE,
                selectionMetadata = selectionMetadata,
                beforeCodePoints = 1,
                afterCodePoints = 0,
                fallbackKeyCode = KeyEvent.KEYCODE_DEL,
            )
        }
        // The host's selected text is queried even when the metadata already reports a selection.
        // Committing an empty string replaces the selection, so a selection of any length goes in
        // one step.
        if (!target.getSelectedText().isNullOrEmpty() || selectionMetadata.hasSelection) {
            return target.commitTextCall("", 1).toInputResult(
                kind = InputOperationKind.BACKSPACE,
                rejectedMessage = IME_UNSUPPORTED_MESSAGE,
            )
        }
        // The read is capped at MAX_GRAPHEME_CONTEXT_UTF16 UTF-16 units, which is enough context
        // to segment the last cluster without pulling in the whole field.
        val textBefore = target.getTextBeforeCursor(UnicodeTextProcessor.MAX_GRAPHEME_CONTEXT_UTF16)
        if (textBefore == null) {
            // Surrounding text is unreadable, so delete a single unit without segmentation.
            return if (target.supportsDeleteSurroundingTextInCodePoints) {
                target.deleteSurroundingTextInCodePointsCall(1, 0).toInputResult(
                    kind = InputOperationKind.BACKSPACE,
                    rejectedMessage = IME_UNSUPPORTED_MESSAGE,
                    fallbackUsed = true,
                )
            } else {
                target.deleteSurroundingTextCall(1, 0).toInputResult(
                    kind = InputOperationKind.BACKSPACE,
                    rejectedMessage = IME_UNSUPPORTED_MESSAGE,
                    fallbackUsed = true,
                )
            }
        }
        // An empty result means the cursor is at the start of the field. Nothing is sent to the
        // host, and the backspace counts as accepted.
        if (textBefore.isEmpty()) {
            return InputOperationResult(InputOperationKind.BACKSPACE, InputOperationOutcome.ACCEPTED)
        }
        // A window that comes back full-length may have been cut off. The processor is told more
        // text may exist before it, so a cluster crossing the window edge is not split on a guess.
        val hasMoreText = textBefore.length >= UnicodeTextProcessor.MAX_GRAPHEME_CONTEXT_UTF16
        val charsToDelete = UnicodeTextProcessor.computePrecedingDeletionLength(
            textBefore,
            hasMoreText,
            segmentationStrategy,
        )
        // The length from the processor is passed to the UTF-16-based delete, not the code-point
        // variant. For example, a single emoji stored as a surrogate pair gives 2 here.
        return target.deleteSurroundingTextCall(charsToDelete, 0).toInputResult(
            kind = InputOperationKind.BACKSPACE,
            rejectedMessage = IME_UNSUPPORTED_MESSAGE,
        )
    }

    /**
     * Mirrors backspaceResult on the text after the cursor, with the same four paths in the same
     * order.
     */
    fun forwardDeleteResult(
        avoidReadingText: Boolean = false,
        selectionMetadata: EditorSelectionMetadata = EditorSelectionMetadata.UNKNOWN,
    ): InputOperationResult {
        val target = resolveLiveTarget()
            ?: return unavailable(InputOperationKind.FORWARD_DELETE)
        if (avoidReadingText) {
            return performSecureDelete(
                target = target,
                kind = InputOperationKind.FORWARD_DELETE,
                selectionMetadata = selectionMetadata,
                beforeCodePoints = 0,
                afterCodePoints = 1,
                fallbackKeyCode = KeyEvent.KEYCODE_FORWARD_DEL,
            )
        }
        if (!target.getSelectedText().isNullOrEmpty() || selectionMetadata.hasSelection) {
            return target.commitTextCall("", 1).toInputResult(
                kind = InputOperationKind.FORWARD_DELETE,
                rejectedMessage = IME_UNSUPPORTED_MESSAGE,
            )
        }
        val textAfter = target.getTextAfterCursor(UnicodeTextProcessor.MAX_GRAPHEME_CONTEXT_UTF16)
        // When the following text cannot be read, one unit is deleted without segmentation,
        // preferring the code-point delete so a surrogate pair is not split in half.
        if (textAfter == null) {
            return if (target.supportsDeleteSurroundingTextInCodePoints) {
                target.deleteSurroundingTextInCodePointsCall(0, 1).toInputResult(
                    kind = InputOperationKind.FORWARD_DELETE,
                    rejectedMessage = IME_UNSUPPORTED_MESSAGE,
                    fallbackUsed = true,
                )
            } else {
                target.deleteSurroundingTextCall(0, 1).toInputResult(
                    kind = InputOperationKind.FORWARD_DELETE,
                    rejectedMessage = IME_UNSUPPORTED_MESSAGE,
                    fallbackUsed = true,
                )
            }
        }
        // An empty result means the cursor is at the end of the field. No call is made, and the
        // delete is reported as accepted.
        if (textAfter.isEmpty()) {
            return InputOperationResult(InputOperationKind.FORWARD_DELETE, InputOperationOutcome.ACCEPTED)
        }
        // As in backspaceResult, a full window signals that the text may continue beyond what was
        // read.
        val hasMoreText = textAfter.length >= UnicodeTextProcessor.MAX_GRAPHEME_CONTEXT_UTF16
        val charsToDelete = UnicodeTextProcessor.computeFollowingDeletionLength(
            textAfter,
            hasMoreText,
            segmentationStrategy,
        )
        // Deletes only after the cursor, using the UTF-16 count from the processor.
        return target.deleteSurroundingTextCall(0, charsToDelete).toInputResult(
            kind = InputOperationKind.FORWARD_DELETE,
            rejectedMessage = IME_UNSUPPORTED_MESSAGE,
        )
    }

    /**
     * Deletes without reading any text. A selection is known only through the metadata, and
     * getSelectedText is never called. One code point is removed when the host supports code-point
     * deletes. Otherwise, or if that delete is rejected, a down/up key pair with the given key
     * code is sent, and the result is marked as a fallback.
     */
    private fun performSecureDelete(
        target: EditorInputTarget,
        kind: InputOperationKind,
        selectionMetadata: EditorSelectionMetadata,
        beforeCodePoints: Int,
        afterCodePoints: Int,
        fallbackKeyCode: Int,
    ): InputOperationResult {
        if (selectionMetadata.hasSelection) {
            // Committing empty text over the selection removes it without reading its contents.
            return target.commitTextCall("", 1).toInputResult(kind, IME_UNSUPPORTED_MESSAGE)
        }
        return if (target.supportsDeleteSurroundingTextInCodePoints) {
            // A Failed code-point delete is reported as INDETERMINATE and is not retried with a
            // key press. The delete may already have happened, and a second attempt could remove a
            // further character.
            when (target.deleteSurroundingTextInCodePointsCall(beforeCodePoints, afterCodePoints)) {
                LowLevelCallResult.Accepted ->
                    InputOperationResult(kind, InputOperationOutcome.ACCEPTED)
                is LowLevelCallResult.Rejected -> sendKeyPressPair(target, kind, fallbackKeyCode, fallbackUsed = true)
                LowLevelCallResult.Unavailable -> unavailable(kind)
                is LowLevelCallResult.Failed -> InputOperationResult(
                    kind = kind,
                    outcome = InputOperationOutcome.INDETERMINATE,
                    userMessage = IME_UNSUPPORTED_MESSAGE,
                )
            }
        } else {
            // Hosts without code-point deletes get the key event directly, so a one-code-point
            // delete is never approximated with a UTF-16 unit count.
            sendKeyPressPair(target, kind, fallbackKeyCode, fallbackUsed = true)
        }
    }

    /**
     * Moves the caret by explicit offsets when the selection metadata is known. Otherwise it sends
     * DPAD_LEFT key events. A rejected setSelection falls back to the key event, and that result
     * is marked as a fallback.
     */
    fun moveCursorLeftResult(
        avoidReadingText: Boolean = false,
        selectionMetadata: EditorSelectionMetadata = EditorSelectionMetadata.UNKNOWN,
    ): InputOperationResult {
        val target = resolveLiveTarget()
            ?: return unavailable(InputOperationKind.MOVE_CURSOR_LEFT)
        // Without known offsets no absolute position can be computed, so the host handles the
        // arrow key itself. This is the normal path here, so it is not flagged as a fallback.
        if (avoidReadingText || !selectionMetadata.isKnown) {
            return sendKeyPressPair(target, InputOperationKind.MOVE_CURSOR_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, false)
        }
        if (selectionMetadata.hasSelection) {
            // A selection collapses to its lower end rather than moving one step further left.
            val newPos = selectionMetadata.minOffset
            return when (target.setSelectionCall(newPos, newPos)) {
                LowLevelCallResult.Accepted ->
                    InputOperationResult(InputOperationKind.MOVE_CURSOR_LEFT, InputOperationOutcome.ACCEPTED)
                is LowLevelCallResult.Failed -> InputOperationResult(
                    kind = InputOperationKind.MOVE_CURSOR_LEFT,
                    outcome = InputOperationOutcome.FAILED,
                    userMessage = IME_UNSUPPORTED_MESSAGE,
                )
                LowLevelCallResult.Unavailable -> unavailable(InputOperationKind.MOVE_CURSOR_LEFT)
                LowLevelCallResult.Rejected -> sendKeyPressPair(target, InputOperationKind.MOVE_CURSOR_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, true)
            }
        }
        // A caret at offset 0 cannot move left. This counts as accepted without any host call.
        if (selectionMetadata.selectionStart <= 0) {
            return InputOperationResult(InputOperationKind.MOVE_CURSOR_LEFT, InputOperationOutcome.ACCEPTED)
        }
        val textBefore = target.getTextBeforeCursor(UnicodeTextProcessor.MAX_GRAPHEME_CONTEXT_UTF16)
        // A null read falls back to a key press. An empty read means nothing precedes the caret,
        // even though the metadata offset was positive, and is treated as already at the start.
        if (textBefore == null || textBefore.isEmpty()) {
            return if (textBefore == null) {
                sendKeyPressPair(target, InputOperationKind.MOVE_CURSOR_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, false)
            } else {
                InputOperationResult(InputOperationKind.MOVE_CURSOR_LEFT, InputOperationOutcome.ACCEPTED)
            }
        }
        val charsToMove = UnicodeTextProcessor.computePreviousCursorStep(
            textBefore,
            textBefore.length >= UnicodeTextProcessor.MAX_GRAPHEME_CONTEXT_UTF16,
            segmentationStrategy,
        )
        // For example, with selectionStart 10 and a step of 2 for a surrogate pair, the caret goes
        // to 8. coerceAtLeast keeps a step larger than the stored offset from producing a negative
        // position.
        val newPos = (selectionMetadata.selectionStart - charsToMove).coerceAtLeast(0)
        return when (target.setSelectionCall(newPos, newPos)) {
            LowLevelCallResult.Accepted ->
                InputOperationResult(InputOperationKind.MOVE_CURSOR_LEFT, InputOperationOutcome.ACCEPTED)
            is LowLevelCallResult.Failed -> InputOperationResult(
                kind = InputOperationKind.MOVE_CURSOR_LEFT,
                outcome = InputOperationOutcome.FAILED,
                userMessage = IME_UNSUPPORTED_MESSAGE,
            )
            LowLevelCallResult.Unavailable -> unavailable(InputOperationKind.MOVE_CURSOR_LEFT)
            LowLevelCallResult.Rejected -> sendKeyPressPair(target, InputOperationKind.MOVE_CURSOR_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, true)
        }
    }

    /**
     * Mirrors moveCursorLeftResult toward the end of the text. A selection collapses to its upper
     * end, and unknown metadata or unreadable text leads to DPAD_RIGHT key events.
     */
    fun moveCursorRightResult(
        avoidReadingText: Boolean = false,
        selectionMetadata: EditorSelectionMetadata = EditorSelectionMetadata.UNKNOWN,
    ): InputOperationResult {
        val target = resolveLiveTarget()
            ?: return unavailable(InputOperationKind.MOVE_CURSOR_RIGHT)
        if (avoidReadingText || !selectionMetadata.isKnown) {
            return sendKeyPressPair(target, InputOperationKind.MOVE_CURSOR_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, false)
        }
        if (selectionMetadata.hasSelection) {
            val newPos = selectionMetadata.maxOffset
            return when (target.setSelectionCall(newPos, newPos)) {
                LowLevelCallResult.Accepted ->
                    InputOperationResult(InputOperationKind.MOVE_CURSOR_RIGHT, InputOperationOutcome.ACCEPTED)
                is LowLevelCallResult.Failed -> InputOperationResult(
                    kind = InputOperationKind.MOVE_CURSOR_RIGHT,
                    outcome = InputOperationOutcome.FAILED,
                    userMessage = IME_UNSUPPORTED_MESSAGE,
                )
                LowLevelCallResult.Unavailable -> unavailable(InputOperationKind.MOVE_CURSOR_RIGHT)
                LowLevelCallResult.Rejected -> sendKeyPressPair(target, InputOperationKind.MOVE_CURSOR_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, true)
            }
        }
        // The absence of text after the caret is detected by reading, since there is no stored
        // field length to compare selectionEnd against.
        val textAfter = target.getTextAfterCursor(UnicodeTextProcessor.MAX_GRAPHEME_CONTEXT_UTF16)
            ?: return sendKeyPressPair(target, InputOperationKind.MOVE_CURSOR_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, false)
        if (textAfter.isEmpty()) {
            return InputOperationResult(InputOperationKind.MOVE_CURSOR_RIGHT, InputOperationOutcome.ACCEPTED)
        }
        val charsToMove = UnicodeTextProcessor.computeNextCursorStep(
            textAfter,
            textAfter.length >= UnicodeTextProcessor.MAX_GRAPHEME_CONTEXT_UTF16,
            segmentationStrategy,
        )
        // For example, with selectionEnd 5 and a step of 2, the caret goes to 7. The position is
        // not clamped against the field length.
        val newPos = selectionMetadata.selectionEnd + charsToMove
        return when (target.setSelectionCall(newPos, newPos)) {
            LowLevelCallResult.Accepted ->
                InputOperationResult(InputOperationKind.MOVE_CURSOR_RIGHT, InputOperationOutcome.ACCEPTED)
            is LowLevelCallResult.Failed -> InputOperationResult(
                kind = InputOperationKind.MOVE_CURSOR_RIGHT,
                outcome = InputOperationOutcome.FAILED,
                userMessage = IME_UNSUPPORTED_MESSAGE,
            )
            LowLevelCallResult.Unavailable -> unavailable(InputOperationKind.MOVE_CURSOR_RIGHT)
            LowLevelCallResult.Rejected -> sendKeyPressPair(target, InputOperationKind.MOVE_CURSOR_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, true)
        }
    }

    /**
     * Home and End always go through key events and never use offsets or metadata.
     */
    fun moveCursorHomeResult(): InputOperationResult {
        val target = resolveLiveTarget()
            ?: return unavailable(InputOperationKind.MOVE_CURSOR_HOME)
        return sendKeyPressPair(target, InputOperationKind.MOVE_CURSOR_HOME, KeyEvent.KEYCODE_MOVE_HOME, fallbackUsed = false)
    }

    fun moveCursorEndResult(): InputOperationResult {
        val target = resolveLiveTarget()
            ?: return unavailable(InputOperationKind.MOVE_CURSOR_END)
        return sendKeyPressPair(target, InputOperationKind.MOVE_CURSOR_END, KeyEvent.KEYCODE_MOVE_END, fallbackUsed = false)
    }

    /**
     * Select All, copy and cut each go through the host's context-menu action with the matching
     * android.R.id, so clipboard handling stays with the host field.
     */
    fun selectAllResult(): InputOperationResult {
        val target = resolveLiveTarget()
            ?: return unavailable(InputOperationKind.SELECT_ALL)
        return target.performContextMenuActionCall(android.R.id.selectAll).toInputResult(
            kind = InputOperationKind.SELECT_ALL,
            rejectedMessage = IME_UNSUPPORTED_MESSAGE,
        )
    }

    fun copyResult(): InputOperationResult {
        val target = resolveLiveTarget()
            ?: return unavailable(InputOperationKind.COPY)
        return target.performContextMenuActionCall(android.R.id.copy).toInputResult(
            kind = InputOperationKind.COPY,
            rejectedMessage = IME_UNSUPPORTED_MESSAGE,
        )
    }

    fun cutResult(): InputOperationResult {
        val target = resolveLiveTarget()
            ?: return unavailable(InputOperationKind.CUT)
        return target.performContextMenuActionCall(android.R.id.cut).toInputResult(
            kind = InputOperationKind.CUT,
            rejectedMessage = IME_UNSUPPORTED_MESSAGE,
        )
    }

    /**
     * A non-empty fallbackText takes precedence and is committed directly, with the same UTF-16
     * check as insertTextResult. Only a null or empty fallbackText leads to the host's own paste
     * action.
     */
    fun pasteResult(fallbackText: String? = null): InputOperationResult {
        val target = resolveLiveTarget()
            ?: return unavailable(InputOperationKind.PASTE)
        if (!fallbackText.isNullOrEmpty()) {
            if (!UnicodeTextProcessor.isValidUtf16(fallbackText)) {
                return InputOperationResult(
                    kind = InputOperationKind.PASTE,
                    outcome = InputOperationOutcome.UNSUPPORTED,
                    userMessage = "Invalid text could not be inserted.",
                )
            }
            return target.commitTextCall(fallbackText, 1).toInputResult(
                kind = InputOperationKind.PASTE,
                rejectedMessage = "Text could not be inserted.",
                failedMessage = "Text could not be inserted.",
            )
        }
        return target.performContextMenuActionCall(android.R.id.paste).toInputResult(
            kind = InputOperationKind.PASTE,
            rejectedMessage = IME_UNSUPPORTED_MESSAGE,
        )
    }

    /**
     * First tries Select All followed by committing empty text, with the same outcome mapping as
     * replaceAllTextResult. If Select All is rejected and reading is allowed, it reads up to
     * CLEAR_FALLBACK_BOUND units on each side of the cursor and deletes exactly those inside a
     * batch edit.
     */
    fun clearFieldResult(avoidReadingText: Boolean = false): InputOperationResult {
        val target = resolveLiveTarget()
            ?: return unavailable(InputOperationKind.CLEAR_FIELD)
        return when (target.performContextMenuActionCall(android.R.id.selectAll)) {
            LowLevelCallResult.Accepted -> when (target.commitTextCall("", 1)) {
                LowLevelCallResult.Accepted ->
                    InputOperationResult(InputOperationKind.CLEAR_FIELD, InputOperationOutcome.ACCEPTED)
                is LowLevelCallResult.Rejected -> InputOperationResult(
                    kind = InputOperationKind.CLEAR_FIELD,
                    outcome = InputOperationOutcome.REJECTED,
                    userMessage = IME_UNSUPPORTED_MESSAGE,
                )
                LowLevelCallResult.Unavailable -> unavailable(InputOperationKind.CLEAR_FIELD)
                is LowLevelCallResult.Failed -> InputOperationResult(
                    kind = InputOperationKind.CLEAR_FIELD,
                    outcome = InputOperationOutcome.INDETERMINATE,
                    userMessage = IME_UNSUPPORTED_MESSAGE,
                )
            }
            LowLevelCallResult.Unavailable -> unavailable(InputOperationKind.CLEAR_FIELD)
            is LowLevelCallResult.Failed -> InputOperationResult(
                kind = InputOperationKind.CLEAR_FIELD,
                outcome = InputOperationOutcome.FAILED,
                userMessage = IME_UNSUPPORTED_MESSAGE,
            )
            // Only a rejected Select All reaches the fallback. Unavailable and Failed have already
            // returned above.
            LowLevelCallResult.Rejected -> {
                // The fallback needs to read the field, so when reading is to be avoided the
                // operation stops as rejected.
                if (avoidReadingText) {
                    return InputOperationResult(InputOperationKind.CLEAR_FIELD, InputOperationOutcome.REJECTED, IME_UNSUPPORTED_MESSAGE)
                }
                val before = target.getTextBeforeCursor(CLEAR_FALLBACK_BOUND)
                    ?: return InputOperationResult(InputOperationKind.CLEAR_FIELD, InputOperationOutcome.REJECTED, IME_UNSUPPORTED_MESSAGE)
                val after = target.getTextAfterCursor(CLEAR_FALLBACK_BOUND)
                    ?: return InputOperationResult(InputOperationKind.CLEAR_FIELD, InputOperationOutcome.REJECTED, IME_UNSUPPORTED_MESSAGE)
                // Both sides empty means the field is already clear. This is reported as accepted
                // with fallbackUsed, and no delete is sent.
                if (before.isEmpty() && after.isEmpty()) {
                    return InputOperationResult(InputOperationKind.CLEAR_FIELD, InputOperationOutcome.ACCEPTED, fallbackUsed = true)
                }
                // Text reaching the bound may be truncated, so the whole field cannot be deleted reliably.
                if (before.length >= CLEAR_FALLBACK_BOUND || after.length >= CLEAR_FALLBACK_BOUND) {
                    return InputOperationResult(InputOperationKind.CLEAR_FIELD, InputOperationOutcome.UNSUPPORTED, IME_UNSUPPORTED_MESSAGE)
                }
                // For example, with 20 units before the cursor and 5 after, the call is
                // deleteSurroundingText(20, 5), which removes the whole field in one batched edit.
                runInBatchEdit(target, InputOperationKind.CLEAR_FIELD, fallbackUsed = true) {
                    target.deleteSurroundingTextCall(before.length, after.length)
                }
            }
        }
    }

    /**
     * The target is resolved first, so a missing field reports EDITOR_ACTION as unavailable even
     * for NEWLINE. The newline path then resolves the target again inside insertTextResult and is
     * relabelled as EDITOR_ACTION.
     */
    fun performEditorActionResult(context: EditorContext): InputOperationResult {
        val target = resolveLiveTarget()
            ?: return unavailable(InputOperationKind.EDITOR_ACTION)
        return when (context.resolvedAction) {
            ResolvedEditorAction.NEWLINE ->
                insertNewlineResult().copy(kind = InputOperationKind.EDITOR_ACTION)
            else -> target.performEditorActionCall(context.resolvedAction.imeActionId).toInputResult(
                kind = InputOperationKind.EDITOR_ACTION,
                rejectedMessage = IME_UNSUPPORTED_MESSAGE,
            )
        }
    }

    // Runs the edit inside a batch edit when the host opens one; the batch is always closed, also on exceptions.
    fun runInBatchEdit(
        target: EditorInputTarget,
        kind: InputOperationKind,
        fallbackUsed: Boolean = false,
        editBlock: () -> LowLevelCallResult,
    ): InputOperationResult {
        // A Rejected begin call does not stop the edit. It only means no batch was opened, and the
        // block then runs outside a batch.
        val beginCall = target.beginBatchEditCall()
        if (beginCall == LowLevelCallResult.Unavailable) return unavailable(kind)
        if (beginCall is LowLevelCallResult.Failed) {
            return InputOperationResult(
                kind = kind,
                outcome = InputOperationOutcome.FAILED,
                userMessage = IME_UNSUPPORTED_MESSAGE,
                fallbackUsed = fallbackUsed,
            )
        }
        // This flag decides whether endBatchEditCall is called, so begin and end stay paired. An
        // end is sent only for a batch that was actually opened.
        val batchOpened = beginCall == LowLevelCallResult.Accepted
        val editCall: LowLevelCallResult
        val endCall: LowLevelCallResult
        try {
            // If the block throws, the open batch is closed and the exception is rethrown
            // unchanged. No result is produced in that case.
            editCall = editBlock()
        } catch (e: Throwable) {
            if (batchOpened) target.endBatchEditCall()
            throw e
        }
        // With no batch open, the end step counts as accepted, so the outcome then rests on the
        // edit alone.
        endCall = if (batchOpened) target.endBatchEditCall() else LowLevelCallResult.Accepted
        return when (editCall) {
            // An accepted edit whose batch could not be closed cleanly is reported as
            // INDETERMINATE, since the host may not have applied it. For non-accepted edits the
            // end result is ignored.
            LowLevelCallResult.Accepted -> if (batchOpened && endCall != LowLevelCallResult.Accepted) {
                InputOperationResult(
                    kind = kind,
                    outcome = InputOperationOutcome.INDETERMINATE,
                    userMessage = IME_UNSUPPORTED_MESSAGE,
                    fallbackUsed = fallbackUsed,
                )
            } else {
                InputOperationResult(kind, InputOperationOutcome.ACCEPTED, fallbackUsed = fallbackUsed)
            }
            LowLevelCallResult.Rejected -> InputOperationResult(
                kind = kind,
                outcome = InputOperationOutcome.REJECTED,
                userMessage = IME_UNSUPPORTED_MESSAGE,
                fallbackUsed = fallbackUsed,
            )
            LowLevelCallResult.Unavailable -> unavailable(kind)
            is LowLevelCallResult.Failed -> InputOperationResult(
                kind = kind,
                outcome = InputOperationOutcome.INDETERMINATE,
                userMessage = IME_UNSUPPORTED_MESSAGE,
                fallbackUsed = fallbackUsed,
            )
        }
    }

    /**
     * Sends the up event only after the down event is accepted. If the down event is not accepted,
     * nothing reached the field, so the result is REJECTED or FAILED. If the down event was
     * accepted but the up event was not, the key may have acted or may be left pressed, so every
     * non-accepted up result becomes INDETERMINATE.
     */
    private fun sendKeyPressPair(
        target: EditorInputTarget,
        kind: InputOperationKind,
        keyCode: Int,
        fallbackUsed: Boolean,
    ): InputOperationResult {
        val down = target.sendKeyEventCall(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        return when (down) {
            // A lost connection on the down event is reported as plain UNAVAILABLE, and the
            // fallbackUsed flag passed in is dropped.
            LowLevelCallResult.Unavailable -> unavailable(kind)
            is LowLevelCallResult.Rejected -> InputOperationResult(
                kind = kind,
                outcome = InputOperationOutcome.REJECTED,
                userMessage = IME_UNSUPPORTED_MESSAGE,
                fallbackUsed = fallbackUsed,
            )
            is LowLevelCallResult.Failed -> InputOperationResult(
                kind = kind,
                outcome = InputOperationOutcome.FAILED,
                userMessage = IME_UNSUPPORTED_MESSAGE,
                fallbackUsed = fallbackUsed,
            )
            LowLevelCallResult.Accepted -> {
                val up = target.sendKeyEventCall(KeyEvent(KeyEvent.ACTION_UP, keyCode))
                when (up) {
                    LowLevelCallResult.Accepted ->
                        InputOperationResult(kind, InputOperationOutcome.ACCEPTED, fallbackUsed = fallbackUsed)
                    is LowLevelCallResult.Rejected, LowLevelCallResult.Unavailable, is LowLevelCallResult.Failed -> InputOperationResult(
                        kind = kind,
                        outcome = InputOperationOutcome.INDETERMINATE,
                        userMessage = IME_UNSUPPORTED_MESSAGE,
                        fallbackUsed = fallbackUsed,
                    )
                }
            }
        }
    }

    /**
     * One shared user message is used for every operation kind whose field has gone away.
     */
    private fun unavailable(kind: InputOperationKind): InputOperationResult = InputOperationResult(
        kind = kind,
        outcome = InputOperationOutcome.UNAVAILABLE,
        userMessage = "Input field is no longer available.",
    )

    /**
     * Each Boolean variant below keeps only isAccepted from the matching result method, dropping
     * the outcome, message and fallback flag.
     */
    fun insertText(text: String): Boolean {
        return insertTextResult(text).isAccepted
    }

    fun insertSpace(): Boolean {
        return insertSpaceResult().isAccepted
    }

    fun insertNewline(): Boolean {
        return insertNewlineResult().isAccepted
    }

    fun backspace(
        avoidReadingText: Boolean = false,
        selectionMetadata: EditorSelectionMetadata = EditorSelectionMetadata.UNKNOWN,
    ): Boolean {
        return backspaceResult(avoidReadingText, selectionMetadata).isAccepted
    }

    fun moveCursorLeft(
        avoidReadingText: Boolean = false,
        selectionMetadata: EditorSelectionMetadata = EditorSelectionMetadata.UNKNOWN,
    ): Boolean {
        return moveCursorLeftResult(avoidReadingText, selectionMetadata).isAccepted
    }

    fun moveCursorRight(
        avoidReadingText: Boolean = false,
        selectionMetadata: EditorSelectionMetadata = EditorSelectionMetadata.UNKNOWN,
    ): Boolean {
        return moveCursorRightResult(avoidReadingText, selectionMetadata).isAccepted
    }

    fun moveCursorHome(): Boolean {
        return moveCursorHomeResult().isAccepted
    }

    fun moveCursorEnd(): Boolean {
        return moveCursorEndResult().isAccepted
    }

    fun selectAll(): Boolean {
        return selectAllResult().isAccepted
    }

    fun copy(): Boolean {
        return copyResult().isAccepted
    }

    fun cut(): Boolean {
        return cutResult().isAccepted
    }

    fun paste(fallbackText: String? = null): Boolean {
        return pasteResult(fallbackText).isAccepted
    }

    fun clearField(avoidReadingText: Boolean = false): Boolean {
        return clearFieldResult(avoidReadingText).isAccepted
    }

    fun performEditorAction(context: EditorContext): Boolean {
        return performEditorActionResult(context).isAccepted
    }

    /**
     * Returns SECURE_REDACTED whenever the policy forbids previews or surrounding-text reads.
     * Otherwise it reads maxChars units before the cursor and half that after: with the default 64
     * that is 64 and 32, and with maxChars 1 the after part reads 0. A failed read becomes an
     * empty string, and each '\n' becomes a space so the preview stays on one line.
     */
    fun readSafePreview(policy: PrivacyPolicy, maxChars: Int = 64): PreviewSnapshot {
        if (!policy.allowTextPreview || policy.avoidReadingSurroundingText) {
            return PreviewSnapshot.SECURE_REDACTED
        }
        val target = resolveLiveTarget() ?: return PreviewSnapshot()
        val before = target.getTextBeforeCursor(maxChars)?.toString().orEmpty().replace('\n', ' ')
        val after = target.getTextAfterCursor(maxChars / 2)?.toString().orEmpty().replace('\n', ' ')
        return PreviewSnapshot(beforeCursor = before, afterCursor = after, isMasked = false)
    }

    companion object {
        /**
         * The message used whenever a host refuses or cannot complete an editing call.
         */
        private const val IME_UNSUPPORTED_MESSAGE = "Editing operation is not supported by this field."

        /**
         * The number of UTF-16 units read on each side of the cursor in clearFieldResult's
         * fallback. A side that comes back at this length may be truncated, and the clear is then
         * refused as UNSUPPORTED.
         */
        private const val CLEAR_FALLBACK_BOUND = 512

        /**
         * Calls the processor's one-argument overload, so the hasMoreText flag and segmentation
         * strategy are whatever that overload supplies. These can differ from the values
         * backspaceResult passes for the same text.
         */
        fun computeSafeBackspaceCharCount(textBeforeCursor: CharSequence): Int {
            return UnicodeTextProcessor.computePrecedingDeletionLength(textBeforeCursor)
        }
    }
}
