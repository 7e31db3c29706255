package com.example.ime

import android.graphics.Bitmap
import android.graphics.Canvas
import com.example.ime.core.KeyAction
import com.example.ime.core.KeyboardMode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class ShotsTmpTest {
    @Test fun shots() {
        val rig = ImeRig()
        fun shot(name: String) {
            rig.idle(); rig.layout(960)
            val v = rig.view
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            File("target/shot-$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val c = rig.service.keyboardController
        for (m in listOf(KeyboardMode.SYMBOLS, KeyboardMode.EMAIL, KeyboardMode.MAC, KeyboardMode.IP, KeyboardMode.FACES, KeyboardMode.CLIPBOARD)) {
            c.dispatch(KeyAction.SwitchMode(m)); shot(m.name); c.dispatch(KeyAction.CloseTemporaryMode)
        }
        c.dispatch(KeyAction.TogglePrimaryLayout); c.dispatch(KeyAction.Shift)
        rig.focus("key_e"); rig.press(android.view.KeyEvent.KEYCODE_DPAD_CENTER, held = true); shot("STANDARD")
        c.dispatch(KeyAction.DismissSecondaryChars); c.dispatch(KeyAction.ToggleManualPrivateMode); c.dispatch(KeyAction.RequestClearField); shot("STANDARD2")
    }
}
