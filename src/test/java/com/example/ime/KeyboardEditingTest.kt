/*
 * Types on the keyboard by tapping key ids in a started rig and checks the field's text, the
 * clipboard and the keyboard mode afterwards. Each test starts its rig through the rule, which
 * closes it after the test.
 */
package com.example.ime

import android.content.ClipboardManager
import android.content.Context
import com.example.data.PrimaryKeyboardLayout
import com.example.ime.core.KeyboardMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** K5, K6, K9: cursor and clipboard keys, the Symbols and Email pages, clearing the field. */
@RunWith(RobolectricTestRunner::class)
class KeyboardEditingTest {
    @get:Rule val ime = ImeRule()

    @Test
    fun cursorMovesSelectAllCutAndPaste() {
        val rig = ime.start(settings = { it.copy(primaryLayout = PrimaryKeyboardLayout.STANDARD) })
        rig.editText.setText("hello")
        rig.editText.setSelection(5)
        // Two lefts from the end put the cursor at 3, so x lands between hel and lo.
        rig.tap("std_tool_cursor", "std_cur_left", "std_cur_left", "key_x")
        assertEquals("helxlo", rig.text)
        rig.tap("std_cur_home", "key_y")
        assertEquals("yhelxlo", rig.text)
        rig.tap("std_cur_end", "key_z")
        assertEquals("yhelxloz", rig.text)

        rig.tap("std_cur_selall", "edit_symbols", "sym_cut")
        assertEquals("", rig.text)
        val clipboard = rig.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("yhelxloz", clipboard.primaryClip?.getItemAt(0)?.text.toString())
        // Pasting yhelxloz leaves the cursor at 8, left moves it to 7, and the second paste goes
        // before the last z: yhelxlo + yhelxloz + z.
        rig.tap("sym_paste", "sym_left", "sym_paste")
        assertEquals("yhelxloyhelxlozz", rig.text)
    }

    @Test
    fun symbolsAndEmailPagesReturnToTheLayoutTheyCameFrom() {
        val rig = ime.start()
        rig.tap("edit_symbols", "ext_0_0", "ext_1_9", "sym_back")
        assertEquals(KeyboardMode.CONNECT, rig.state.mode)
        rig.tap("dock_email", "em_u", "email_dom_0", "em_back")
        // The two symbol keys typed #$, em_u typed u and the first domain shortcut added
        // @gmail.com.
        assertEquals("#\$u@gmail.com", rig.text)
        assertEquals(KeyboardMode.CONNECT, rig.state.mode)

        rig.tap("toolbar_layout_selector", "edit_symbols")
        assertEquals("ABC", rig.state.currentLayout.findById("sym_back")?.label)
        // From the Standard layout the symbols page offers ABC as its way back, and the hardware
        // BACK key also returns to STANDARD.
        rig.press(android.view.KeyEvent.KEYCODE_BACK)
        assertEquals(KeyboardMode.STANDARD, rig.state.mode)
    }

    @Test
    fun clearFieldAsksFirst() {
        val rig = ime.start()
        rig.editText.setText("secret words")
        rig.tap("dock_clear", "confirm_clear_cancel")
        assertEquals("secret words", rig.text)
        rig.tap("dock_clear", "confirm_clear_yes")
        assertEquals("", rig.text)
        // After confirming, the main layout with dock_clear is showing again.
        assertEquals("dock_clear", rig.state.currentLayout.findById("dock_clear")?.id)
    }
}
