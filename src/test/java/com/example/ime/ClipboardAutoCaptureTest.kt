package com.example.ime

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.os.PersistableBundle
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import com.example.data.ClipboardRepository
import com.example.data.SettingsRepository
import com.example.data.StorageLoadState
import com.example.data.dropRepositorySingletons
import com.example.ime.core.KeyAction
import com.example.stubs.AndroidKeyStoreStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Text copied in other apps reaches the clipboard history through the keyboard service (K15). */
@RunWith(RobolectricTestRunner::class)
class ClipboardAutoCaptureTest {
    private lateinit var activity: Activity
    private lateinit var field: EditText
    private lateinit var controller: ServiceController<TiviKeysImeService>
    private val service get() = controller.get()
    private val history get() = ClipboardRepository.getInstance(activity).entries.value.map { it.content }

    @Before
    fun startKeyboardOnATextField() {
        AndroidKeyStoreStandIn.install()
        dropRepositorySingletons()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        field = EditText(activity)
        activity.setContentView(field)
        controller = Robolectric.buildService(TiviKeysImeService::class.java).create()
        startInput(InputType.TYPE_CLASS_TEXT)
        await("clipboard storage ready") { ClipboardRepository.getInstance(activity).loadState.value == StorageLoadState.READY }
    }

    @After
    fun stopKeyboard() {
        controller.destroy()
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

        service.keyboardController.dispatch(KeyAction.ToggleManualPrivateMode)
        copy(ClipData.newPlainText("a", "copied in private mode"))
        service.keyboardController.dispatch(KeyAction.ToggleManualPrivateMode)
        copy(ClipData.newPlainText("a", "after private mode"))
        awaitRecorded("after private mode")

        startInput(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        copy(ClipData.newPlainText("a", "copied on a password field"))
        startInput(InputType.TYPE_CLASS_TEXT)
        copy(ClipData.newPlainText("a", "after the password field"))
        awaitRecorded("after the password field")

        val sensitive = ClipData.newPlainText("otp", "hunter2")
        sensitive.description.extras = PersistableBundle().apply { putBoolean("android.content.extra.IS_SENSITIVE", true) }
        copy(sensitive)
        copy(ClipData.newPlainText("a", "after the sensitive clip"))
        awaitRecorded("after the sensitive clip")

        assertEquals(listOf("after the sensitive clip", "after the password field", "after private mode", "after consent"), history)
    }

    /** The framework's part: the field's connection handed to the keyboard (a new editor session). */
    private fun startInput(inputType: Int) {
        field.inputType = inputType
        val info = EditorInfo().apply { packageName = "com.example.otherapp" }
        val connection = field.onCreateInputConnection(info)
        InputMethodService::class.java
            .getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(service, connection, info, false)
        idle()
    }

    private fun setConsent(granted: Boolean) {
        runBlocking { SettingsRepository.getInstance(activity).setClipboardConsent(granted) }
        await("consent $granted") { service.keyboardController.state.value.settings.isClipboardAutoCollectionAuthorized == granted }
    }

    /** Another app sets the primary clip; the clock moves on so every clip has its own timestamp. */
    private fun copy(clip: ClipData) {
        idle(Duration.ofMillis(5))
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
    }

    private fun awaitRecorded(text: String) = await("\"$text\" recorded") { text in history }

    private fun idle(step: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(step)

    /** Capture and DataStore work run on their own threads: idle the main looper until [done]. */
    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; history $history" }
            idle()
            Thread.sleep(5)
        }
    }
}
