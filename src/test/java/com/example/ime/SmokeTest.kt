package com.example.ime

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun types() {
        val rig = ImeRig()
        println("shown=" + rig.service.isInputViewShown + " view=" + rig.service.keyboardView + " w=" + rig.service.keyboardView?.width + " mode=" + rig.state.mode + " ctx=" + rig.state.editorContext)
        rig.tap("edit_shift", "key_h", "key_i")
        assertEquals("Hi", rig.text)
    }
}
