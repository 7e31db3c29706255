/*
 * LAUNCHER, a stand-in for the device launcher (host part, not the app): starts the settings app.
 * Registers the AndroidKeyStore stand-in, starts MainActivity under Robolectric at a TV size and
 * at a phone size, and writes a picture of each to target/tivikeys-tv.png and
 * target/tivikeys-phone.png. Run it with: mvn -B test -Dtest=AppLauncher
 */
package com.example.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.example.MainActivity
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
    fun tv() = launch("target/tivikeys-tv.png")

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-mdpi")
    fun phone() = launch("target/tivikeys-phone.png")

    private fun launch(png: String) {
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Let the repositories load and the first frames settle before drawing.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("TiviKeys started: ${view.width}x${view.height} px -> $png")
    }
}
