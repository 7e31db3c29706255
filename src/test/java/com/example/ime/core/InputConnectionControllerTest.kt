/*
 * Tests the input connection controller against a real EditText connection: each *Result call
 * edits the field and returns an outcome, and the test reads the field's text and selection back.
 * It also checks that cursor moves and deletes step over whole grapheme clusters. Finally, it
 * checks that the extended built-in segmenter on its own measures deletion lengths for several
 * multi-unit sequences.
 */
package com.example.ime.core

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import com.example.ime.core.UnicodeTextProcessor.SegmentationStrategy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InputConnectionControllerTest {

    private val editText = EditText(RuntimeEnvironment.getApplication())
    private val connection = editText.onCreateInputConnection(EditorInfo())
    /**
     * The target lambda hands out the field's one connection; a lambda that returns null instead,
     * as in the detached case below, yields UNAVAILABLE.
     */
    private val controller = InputConnectionController({ AndroidInputConnectionTarget { connection } })

    private val text get() = editText.text.toString()
    /**
     * The current selection, passed to cursor moves so that they start from the real caret.
     */
    private fun caret() = EditorSelectionMetadata(editText.selectionStart, editText.selectionEnd)

    @Test
    fun typingDeletingCursorMovesAndSelectAllReachTheField() {
        assertTrue(controller.insertTextResult("hello").isAccepted)
        controller.insertSpaceResult()
        controller.insertTextResult("tv")
        assertEquals("hello tv", text)
        assertTrue(controller.backspaceResult().isAccepted)
        assertEquals("hello t", text)

        // The caret goes from 7 to 6, between the space and the t.
        assertTrue(controller.moveCursorLeftResult(selectionMetadata = caret()).isAccepted)
        assertEquals(6, editText.selectionStart)
        controller.insertTextResult("X")
        assertEquals("hello Xt", text)
        // The caret goes back before the X at 6, so forward delete removes the X.
        controller.moveCursorLeftResult(selectionMetadata = caret())
        assertTrue(controller.forwardDeleteResult().isAccepted)
        assertEquals("hello t", text)
        // One right move takes the caret from 6 to the end at 7.
        controller.moveCursorRightResult(selectionMetadata = caret())
        assertEquals(7, editText.selectionEnd)

        assertTrue(controller.selectAllResult().isAccepted)
        assertEquals(0 to 7, editText.selectionStart to editText.selectionEnd)
        controller.insertTextResult("new")
        assertEquals("new", text)
        assertTrue(controller.clearFieldResult().isAccepted)
        assertEquals("", text)
        // A host that refuses Select All is cleared around the cursor inside one batch edit.
        controller.insertTextResult("left")
        // Every context-menu action returns false here, not only Select All.
        val noSelectAll = object : InputConnectionWrapper(connection, false) {
            override fun performContextMenuAction(id: Int) = false
        }
        val fallback = InputConnectionController({ AndroidInputConnectionTarget { noSelectAll } }).clearFieldResult()
        // The fallback still empties "left" and reports ACCEPTED.
        assertEquals(InputOperationOutcome.ACCEPTED to "", fallback.outcome to text)

        val detached = InputConnectionController({ AndroidInputConnectionTarget { null } })
        assertEquals(InputOperationOutcome.UNAVAILABLE, detached.insertTextResult("x").outcome)
    }

    @Test
    fun backspaceAndCursorStepOverWholeGraphemes() {
        val thumb = "\uD83D\uDC4D\uD83C\uDFFD"
        controller.insertTextResult("ok$thumb")
        // One left move from the end crosses the whole four-unit emoji and stops at index 2.
        controller.moveCursorLeftResult(selectionMetadata = caret())
        assertEquals(2, editText.selectionStart)
        controller.forwardDeleteResult()
        assertEquals("ok", text)

        controller.insertTextResult("cafe\u0301")
        // The e and its combining accent go together, so "okcafé" loses two units.
        controller.backspaceResult()
        assertEquals("okcaf", text)
        controller.insertTextResult(thumb)
        // Typed and then deleted at once, the emoji leaves "okcaf" unchanged.
        controller.backspaceResult()
        assertEquals("okcaf", text)

        // The built-in segmenter alone, without ICU's help.
        val family = "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67"
        // Each value is the UTF-16 length of the cluster after the x: 8 for three surrogate pairs
        // joined by two U+200D, 4 for two surrogate pairs, 3 for a digit with two marks, 2 for e
        // with a combining accent, and 4 for the emoji used above.
        val cases = mapOf("x$family" to 8, "x\uD83C\uDDE9\uD83C\uDDEA" to 4, "x1\uFE0F\u20E3" to 3, "xe\u0301" to 2, "x$thumb" to 4)
        cases.forEach { (before, expected) ->
            assertEquals(before, expected, UnicodeTextProcessor.computePrecedingDeletionLength(before, strategy = SegmentationStrategy.UAX29_EXTENDED))
            // For the following direction the x is dropped, so the cluster starts the string, and
            // the same length is expected.
            assertEquals(before, expected, UnicodeTextProcessor.computeFollowingDeletionLength(before.drop(1), strategy = SegmentationStrategy.UAX29_EXTENDED))
        }
    }
}
