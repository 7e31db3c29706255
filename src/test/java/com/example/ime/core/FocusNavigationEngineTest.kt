/*
 * Tests D-pad movement across the connect layout, built with shift off and an empty editor
 * context. Each move returns the next key id and a preferred x. Vertical moves pass that x back
 * in, so the column is kept when crossing wider keys.
 */
package com.example.ime.core

import com.example.ime.core.FocusDirection.DOWN
import com.example.ime.core.FocusDirection.LEFT
import com.example.ime.core.FocusDirection.RIGHT
import com.example.ime.core.FocusDirection.UP
import org.junit.Assert.assertEquals
import org.junit.Test

class FocusNavigationEngineTest {

    private val layout = KeyboardLayoutRegistry.buildConnectLayout(ShiftState.OFF, EditorContext(), PendingConfirmation.NONE)

    /**
     * Defaults: no preferred x, horizontal wrap on and vertical wrap off.
     */
    private fun move(from: String, direction: FocusDirection, x: Float? = null, wrapH: Boolean = true, wrapV: Boolean = false) =
        FocusNavigationEngine.move(layout, from, direction, x, wrapH, wrapV)

    @Test
    fun horizontalMovesCrossIntoTheNumpadAndWrapOnlyWhenEnabled() {
        assertEquals("key_h", move("key_g", RIGHT).nextKeyId)
        // Past the last letter of its row a move enters the numpad beside it; past the end of the
        // numpad it wraps back to the row's first letter.
        assertEquals("num_4", move("key_l", RIGHT).nextKeyId)
        assertEquals("key_a", move("num_6", RIGHT).nextKeyId)
        assertEquals("num_6", move("key_a", LEFT).nextKeyId)
        // With wrap off, a move at the edge stays on the same key.
        assertEquals("num_6", move("num_6", RIGHT, wrapH = false).nextKeyId)
        assertEquals("key_a", move("key_a", LEFT, wrapH = false).nextKeyId)
        // An unknown id starts from the default key.
        assertEquals("key_h", move("gone", RIGHT).nextKeyId)
    }

    @Test
    fun verticalMovesHoldTheColumnAndWrapOnlyWhenEnabled() {
        val toN = move("key_h", DOWN)
        assertEquals("key_n", toN.nextKeyId)
        // Each later move passes in the preferredX of the move before it.
        val toSym = move(toN.nextKeyId, DOWN, toN.preferredX)
        assertEquals("sym_5", toSym.nextKeyId)
        val toSpace = move(toSym.nextKeyId, DOWN, toSym.preferredX)
        assertEquals("edit_space", toSpace.nextKeyId)
        // Back up from the wide space bar lands in the column it was entered from, not under its centre.
        assertEquals("sym_5", move("edit_space", UP, toSpace.preferredX).nextKeyId)
        // Without a preferred x, UP from the space bar lands on sym_6 instead.
        assertEquals("sym_6", move("edit_space", UP).nextKeyId)

        // The top toolbar and the bottom dock are linked only when vertical wrap is on.
        assertEquals("toolbar_settings", move("toolbar_settings", UP).nextKeyId)
        assertEquals("dock_quicktext", move("toolbar_settings", UP, wrapV = true).nextKeyId)
        assertEquals("dock_clear", move("dock_clear", DOWN).nextKeyId)
        assertEquals("toolbar_layout_selector", move("dock_clear", DOWN, wrapV = true).nextKeyId)
    }
}
