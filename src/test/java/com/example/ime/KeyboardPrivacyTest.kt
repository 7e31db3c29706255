/*
 * Robolectric tests that drive the running keyboard through an ImeRule rig and check how manual
 * private mode and password fields set the window's FLAG_SECURE, mask the preview and keep key
 * events away from the benchmark listener. Each test starts a rig, then taps keys by id or presses
 * key codes, and reads back the field text, the keyboard state and the window flags. The benchmark
 * tests attach their listener before starting the rig, so every event of the session can reach it.
 */
package com.example.ime

import android.text.InputType
import android.view.KeyEvent
import android.view.WindowManager
import com.example.ime.core.BenchmarkInstrumentation
import com.example.ime.core.EditorMetadataDiagnostics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** K11, K16: private mode and password fields; editor diagnostics and benchmark counters. */
@RunWith(RobolectricTestRunner::class)
class KeyboardPrivacyTest {
    @get:Rule val ime = ImeRule()

    /**
     * True when FLAG_SECURE is set on the service's input window; the !! makes the test fail at
     * once if that window has no Window.
     */
    private fun secure(rig: ImeRig) =
        rig.service.window.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun manualPrivateModeOnAPlainField() {
        val rig = ime.start()
        rig.editText.setText("visible")
        rig.editText.setSelection(7)
        assertFalse(secure(rig))
        assertEquals("visible", rig.state.previewSnapshot.beforeCursor)

        // The toolbar key turns manual private mode on: the window becomes secure and the preview
        // masked, yet typing still reaches the field.
        rig.tap("toolbar_private_mode")
        assertTrue(secure(rig))
        assertTrue(rig.state.previewSnapshot.isMasked)
        assertEquals("MANUAL_PRIVATE", rig.state.privacyPolicy.summaryLabel())
        rig.tap("key_a")
        assertEquals("visiblea", rig.text)

        // A second tap turns the mode off, and the unmasked preview then shows the letter typed
        // while it was on.
        rig.tap("toolbar_private_mode")
        assertFalse(secure(rig))
        assertEquals("visiblea", rig.state.previewSnapshot.beforeCursor)
    }

    @Test
    fun passwordFieldIsProtectedAndFeedsNoBenchmark() {
        var keys = 0
        BenchmarkInstrumentation.attach(object : BenchmarkInstrumentation.Listener {
            override fun onDirectionalMove() { keys++ }
            override fun onKeyActivated(isCorrection: Boolean) { keys++ }
        })
        // A password input type, with editor diagnostics switched on through the settings lambda.
        val rig = ime.start(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            it.copy(editorDiagnosticsEnabled = true)
        }
        assertTrue(secure(rig))
        assertTrue(rig.state.previewSnapshot.isMasked)
        assertEquals("SECURE_PASSWORD", rig.state.privacyPolicy.summaryLabel())
        rig.startInput()
        // Diagnostics must flag the field as a password after startInput.
        assertTrue(EditorMetadataDiagnostics.latestSnapshot.value!!.autoPasswordDetected)
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The centre press typed g from the default focus; p and w follow, and x is then deleted,
        // which leaves gpw. The typing works, but the listener must count neither keys nor moves
        // on a password field.
        rig.tap("key_p", "key_w", "key_x", "edit_del")
        assertEquals("gpw", rig.text)
        assertEquals(0, keys)
    }

    @Test
    fun plainFieldFeedsTheBenchmarkCounters() {
        var moves = 0
        val activations = mutableListOf<Boolean>()
        BenchmarkInstrumentation.attach(object : BenchmarkInstrumentation.Listener {
            override fun onDirectionalMove() { moves++ }
            override fun onKeyActivated(isCorrection: Boolean) { activations += isCorrection }
        })
        val rig = ime.start()
        // On a plain field, RIGHT then centre types one letter, reported as a non-correction;
        // centre on edit_del then deletes it as a correction, so the field ends empty.
        rig.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER)
        rig.focus("edit_del")
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("", rig.text)
        assertEquals(listOf(false, true), activations)
        // The test expects at least four directional moves: the explicit RIGHT plus those made
        // while focusing edit_del.
        assertTrue(moves >= 4)
    }
}
