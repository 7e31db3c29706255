/*
 * Drives a started keyboard service on a text field and sets primary clips as another app would,
 * checking which of them land in the clipboard history. Consent is written through the settings
 * repository and awaited in the keyboard's state before the next copy. Waits poll by idling the
 * main looper, since capture and storage run on background threads. The history is read straight
 * from the clipboard repository's entries.
 */
package com.example.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.PersistableBundle
import android.text.InputType
import com.example.data.ClipboardRepository
import com.example.data.SettingsRepository
import com.example.data.StorageLoadState
import com.example.data.dropRepositorySingletons
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Text copied in other apps reaches the clipboard history through the keyboard service (K15). */
@RunWith(RobolectricTestRunner::class)
class ClipboardAutoCaptureTest {
    private lateinit var rig: ImeRig
    /**
     * Contents in the repository's order, which the last assertion shows to be newest first.
     */
    private val history get() = ClipboardRepository.getInstance(rig.activity).entries.value.map { it.content }

    @Before
    fun startKeyboardOnATextField() {
        // Dropped before the rig is built so its service and this test share repositories bound to
        // this application.
        dropRepositorySingletons()
        rig = ImeRig()
        // Clips are copied only once the clipboard store has finished loading.
        await("clipboard storage ready") { ClipboardRepository.getInstance(rig.activity).loadState.value == StorageLoadState.READY }
    }

    @Test
    fun textCopiedInAnotherAppIsRecordedOnceConsentIsGranted() {
        setConsent(true)
        copy(ClipData.newPlainText("portal", "http://portal.example/get.php"))
        awaitRecorded("http://portal.example/get.php")
        assertEquals(listOf("http://portal.example/get.php"), history)
    }

    /** Each refused clip is followed by an allowed one; the worker takes them in order. */
    @Test
    fun nothingIsRecordedWithoutConsentInPrivateModeOnAPasswordFieldOrForASensitiveClip() {
        setConsent(false)
        copy(ClipData.newPlainText("a", "copied before consent"))
        setConsent(true)
        copy(ClipData.newPlainText("a", "after consent"))
        awaitRecorded("after consent")

        rig.tap("toolbar_private_mode")
        copy(ClipData.newPlainText("a", "copied in private mode"))
        rig.tap("toolbar_private_mode")
        copy(ClipData.newPlainText("a", "after private mode"))
        awaitRecorded("after private mode")

        startInput(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        copy(ClipData.newPlainText("a", "copied on a password field"))
        startInput(InputType.TYPE_CLASS_TEXT)
        copy(ClipData.newPlainText("a", "after the password field"))
        awaitRecorded("after the password field")

        val sensitive = ClipData.newPlainText("otp", "hunter2")
        // Marks the clip with the platform's IS_SENSITIVE description extra; the test expects such
        // a clip to be skipped.
        sensitive.description.extras = PersistableBundle().apply { putBoolean("android.content.extra.IS_SENSITIVE", true) }
        copy(sensitive)
        copy(ClipData.newPlainText("a", "after the sensitive clip"))
        awaitRecorded("after the sensitive clip")

        // Only the four clips copied under allowed conditions are kept, newest first; none of the
        // refused ones appear.
        assertEquals(listOf("after the sensitive clip", "after the password field", "after private mode", "after consent"), history)
    }

    private fun startInput(inputType: Int) {
        rig.editText.inputType = inputType
        // Restarting input makes the field fill a new EditorInfo with this type, which is how the
        // service learns of the password field.
        rig.startInput()
    }

    private fun setConsent(granted: Boolean) {
        runBlocking { SettingsRepository.getInstance(rig.activity).setClipboardConsent(granted) }
        // Waits until the keyboard state reflects the new consent, so the next copy is judged
        // under it.
        rig.await { rig.state.settings.isClipboardAutoCollectionAuthorized == granted }
    }

    /** Another app sets the primary clip; the clock moves on so every clip has its own timestamp. */
    private fun copy(clip: ClipData) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        (rig.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
    }

    private fun awaitRecorded(text: String) = await("\"$text\" recorded") { text in history }

    /** Capture and storage work run on their own threads: idle the main looper until [done]. */
    private fun await(what: String, done: () -> Boolean) {
        // Five seconds of wall-clock time; the sleep between idles lets the capture and storage
        // threads progress, and the failure message carries the current history.
        val deadline = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; history $history" }
            rig.idle()
            Thread.sleep(5)
        }
    }
}
