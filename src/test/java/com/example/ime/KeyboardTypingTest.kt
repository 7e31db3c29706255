/*
 * Robolectric tests that type through the keyboard on both primary layouts and check the resulting
 * field text, shift and caps lock, emoji deletion and the long-press popup of secondary
 * characters. Keys are tapped by id or driven with D-pad key codes, and state is read from
 * rig.state. The layout choice is read from the settings repository through rig.await, which waits
 * for the condition to hold rather than checking it only once.
 */
package com.example.ime

import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import com.example.data.PrimaryKeyboardLayout
import com.example.ime.core.KeyboardMode
import com.example.ime.core.ShiftState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** K2-K4: typing on both primary layouts, shift and caps lock, secondary characters. */
@RunWith(RobolectricTestRunner::class)
class KeyboardTypingTest {
    @get:Rule val ime = ImeRule()

    @Test
    fun typesOnBothLayoutsAndSavesTheLayoutSwitch() {
        val rig = ime.start()
        // Records the IME action id that reaches the field; -1 means none has yet.
        var editorAction = -1
        rig.editText.setOnEditorActionListener { _, id, _ -> editorAction = id; true }
        // One-shot shift capitalises only the H; on the connect layout num_2 types 2 and url_3
        // types .com.
        rig.tap("edit_shift", "key_h", "key_i", "edit_space", "num_2", "url_3")
        assertEquals("Hi 2.com", rig.text)

        // The selector switches to STANDARD, and that choice must also be written to settings.
        rig.tap("toolbar_layout_selector")
        assertEquals(KeyboardMode.STANDARD, rig.state.mode)
        rig.await { runBlocking { rig.service.settingsRepository.currentSettings() }.primaryLayout == PrimaryKeyboardLayout.STANDARD }
        rig.tap("edit_space", "edit_shift", "key_o", "key_k", "std_num_7", "key_dot")
        assertEquals("Hi 2.com Ok7.", rig.text)
        // Here edit_done fires IME_ACTION_DONE; in the multi-line field of the next test the same
        // key types a newline instead.
        rig.tap("edit_done")
        assertEquals(EditorInfo.IME_ACTION_DONE, editorAction)

        rig.tap("toolbar_layout_selector")
        assertEquals(KeyboardMode.CONNECT, rig.state.mode)
    }

    @Test
    fun shiftCapsLockAutoCapitalisationAndNewline() {
        // Cap-sentences starts in ONE_SHOT shift, and after ". " the n is capitalised again;
        // because the field is multi-line, edit_done types \n.
        val rig = ime.start(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        assertEquals(ShiftState.ONE_SHOT, rig.state.shiftState)
        rig.tap("key_o", "key_k", "key_dot", "edit_space", "key_n", "edit_done")
        assertEquals("Ok. N\n", rig.text)

        rig.focus("edit_shift")
        // Holding centre on shift turns on caps lock; a later shift tap ends it, so the c comes
        // out lower case.
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER, held = true)
        assertEquals(ShiftState.CAPS_LOCK, rig.state.shiftState)
        rig.tap("key_a", "key_b", "edit_shift", "key_c")
        assertEquals("Ok. N\nABc", rig.text)
    }

    @Test
    fun backspaceAndForwardDeleteRemoveAWholeEmoji() {
        val rig = ime.start()
        // Two letters, then one emoji made of two surrogate pairs (four UTF-16 units); a single
        // backspace must remove all four.
        rig.editText.setText("ok\uD83D\uDC4D\uD83C\uDFFD")
        rig.editText.setSelection(rig.editText.length())
        rig.tap("edit_del")
        assertEquals("ok", rig.text)
        rig.tap("edit_del")
        assertEquals("o", rig.text)
        rig.editText.setText("\uD83D\uDC4D\uD83C\uDFFDok")
        rig.editText.setSelection(0)
        // Forward delete at the start also removes the whole leading emoji.
        rig.press(KeyEvent.KEYCODE_FORWARD_DEL)
        assertEquals("ok", rig.text)
    }

    @Test
    fun longPressOffersSecondaryCharacters() {
        // The STANDARD layout is chosen through settings because its letter keys carry secondary
        // characters.
        val rig = ime.start(settings = { it.copy(primaryLayout = PrimaryKeyboardLayout.STANDARD) })
        rig.focus("key_e")
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER, held = true)
        // The popup's options begin with the digit, followed by the accented forms.
        assertEquals(listOf("3", "é", "è", "ê", "ë"), rig.state.secondaryCharPopup?.options)
        // RIGHT moves from the first option to the second; centre inserts it and closes the popup.
        rig.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("é", rig.text)
        assertNull(rig.state.secondaryCharPopup)

        rig.press(KeyEvent.KEYCODE_DPAD_CENTER, held = true)
        // BACK dismisses the popup without inserting anything, so the next tap adds a plain e.
        rig.press(KeyEvent.KEYCODE_BACK)
        assertNull(rig.state.secondaryCharPopup)
        rig.tap("key_e")
        assertEquals("ée", rig.text)
    }
}
