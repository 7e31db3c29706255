/*
 * Checks D-pad focus movement under the wrap settings, OK on the focused key, settings changes
 * reaching the drawn keyboard and the settings key launching the app. Settings are changed through
 * the service's settings repository, and after a change the test awaits the keyboard state before
 * pressing or drawing. NATIVE graphics mode makes the view's draw produce real pixels, which the
 * theme test reads from a bitmap.
 */
package com.example.ime

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import com.example.data.FocusIndicatorStyle
import com.example.data.PrimaryKeyboardLayout
import com.example.data.ThemeManager
import com.example.data.TiviKeysThemeId
import com.example.ime.core.KeyboardMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** K10, K1, K17: D-pad focus with the wrap settings, OK on keys, settings reaching the keyboard. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyboardNavigationTest {
    @get:Rule val ime = ImeRule()

    @Test
    fun dpadFollowsTheWrapSettingsAndOkTypesTheFocusedKey() {
        val rig = ime.start()
        rig.focus("key_q")
        // With the starting settings LEFT from key_q wraps round to num_3, and RIGHT then returns
        // to key_q.
        rig.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("num_3", rig.state.focusedKeyId)
        rig.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("q", rig.text)
        rig.focus("toolbar_settings")
        // Vertical wrap is off at first, so UP from toolbar_settings keeps the focus there.
        rig.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("toolbar_settings", rig.state.focusedKeyId)

        runBlocking { rig.service.settingsRepository.updateSettings { it.copy(circularHorizontalNav = false, circularVerticalNav = true) } }
        rig.await { rig.state.settings.circularVerticalNav }
        // With vertical wrap on, UP from toolbar_settings now wraps to dock_quicktext, and with
        // horizontal wrap off LEFT from key_q stays put.
        rig.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("dock_quicktext", rig.state.focusedKeyId)
        rig.focus("key_q")
        rig.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("key_q", rig.state.focusedKeyId)
    }

    @Test
    fun settingsChangesReachTheKeyboard() {
        val rig = ime.start()
        rig.layout(480)
        val height = rig.view.measuredHeight
        val carbon = ThemeManager.paletteFor(TiviKeysThemeId.CARBON)
        // At start the carbon theme is drawn and key_g holds the focus, so its face shows the
        // focused background.
        assertEquals(carbon.background, pixels(rig).getPixel(1, 1))
        assertEquals(carbon.focusedKeyBackground, keyPixel(rig, "key_g"))

        runBlocking {
            rig.service.settingsRepository.updateSettings {
                it.copy(themeId = TiviKeysThemeId.HIGH_CONTRAST, focusStyle = FocusIndicatorStyle.BORDER_GLOW, keyboardScale = 1.25f)
            }
        }
        rig.await { rig.state.settings.themeId == TiviKeysThemeId.HIGH_CONTRAST }
        // Laid out again at the same width because the earlier measure predates the 1.25 scale,
        // which makes the keyboard taller.
        rig.layout(480)
        assertTrue(rig.view.measuredHeight > height)
        val contrast = ThemeManager.paletteFor(TiviKeysThemeId.HIGH_CONTRAST)
        assertEquals(contrast.background, pixels(rig).getPixel(1, 1))
        // Under BORDER_GLOW the focused key_g's face keeps the plain key background.
        assertEquals(contrast.keyBackground, keyPixel(rig, "key_g"))

        runBlocking { rig.service.settingsRepository.updateSettings { it.copy(primaryLayout = PrimaryKeyboardLayout.STANDARD) } }
        rig.await { rig.state.mode == KeyboardMode.STANDARD }
    }

    @Test
    fun settingsKeyOpensTheSettingsApp() {
        val rig = ime.start()
        rig.tap("toolbar_settings")
        val started = shadowOf(rig.activity.application).nextStartedActivity
        assertEquals("com.example.MainActivity", started.component?.className)
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /** A pixel of the key's face, beside its label. */
    private fun keyPixel(rig: ImeRig, keyId: String): Int =
        rig.view.boundsOf(keyId)!!.let { pixels(rig).getPixel(it.centerX().toInt() - 6, it.centerY().toInt()) }

    private fun pixels(rig: ImeRig): Bitmap =
        Bitmap.createBitmap(rig.view.width, rig.view.height, Bitmap.Config.ARGB_8888).also { rig.view.draw(Canvas(it)) }
}
