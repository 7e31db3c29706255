/*
 * STAND-IN for the device's side of starting the keyboard. This is not part of the app.
 *
 * On a device the system binds TiviKeysImeService, gives its window a token, starts input on the
 * focused editor and shows the keyboard window. Here, under Robolectric, this launcher plays that
 * part: it builds the service, sets the window token, hands it a real EditText's InputConnection
 * through the service's (hidden) doStartInput, shows the window and writes a picture of the
 * keyboard to target/keyboard.png. Run it with: mvn -B test -Dtest=KeyboardLauncher
 */
package com.example.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import com.example.ime.TiviKeysImeService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class KeyboardLauncher {
    @Test
    fun launch() {
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val field = EditText(activity).apply { setText("tivikeys.example") }
        activity.setContentView(field)
        field.requestFocus()

        val service = Robolectric.buildService(TiviKeysImeService::class.java).create().get()
        val window = service.window
        window.javaClass.getDeclaredMethod("setToken", IBinder::class.java)
            .apply { isAccessible = true }.invoke(window, Binder())
        val info = EditorInfo().apply { packageName = activity.packageName }
        val connection = field.onCreateInputConnection(info)
        android.inputmethodservice.InputMethodService::class.java.getDeclaredMethod(
            "doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType
        ).apply { isAccessible = true }.invoke(service, connection, info, false)
        service.showWindow(true)
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

        val view = service.keyboardView ?: error("the keyboard created no input view")
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/keyboard.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Keyboard (${view.width}x${view.height}, ${service.keyboardController.state.value.mode}) written to ${out.absolutePath}")
    }
}
