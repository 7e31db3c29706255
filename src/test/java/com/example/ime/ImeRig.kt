package com.example.ime

import android.app.Activity
import android.inputmethodservice.InputMethodService
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import com.example.data.SettingsRepository
import com.example.data.TiviKeysSettings
import com.example.ime.core.BenchmarkInstrumentation
import com.example.ime.core.EditorMetadataDiagnostics
import com.example.ime.core.KeyboardState
import com.example.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: the keyboard service started on a real EditText in an activity, the way the
 * framework starts it (doStartInput with the field's connection, then the window shown), with
 * the field's selection changes reported to the service as the framework reports them.
 */
class ImeRig(
    inputType: Int = InputType.TYPE_CLASS_TEXT,
    settings: (TiviKeysSettings) -> TiviKeysSettings = { it }
) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
    private val controller = Robolectric.buildService(TiviKeysImeService::class.java)
    lateinit var service: TiviKeysImeService
    val editText: EditText = object : EditText(activity) {
        override fun onSelectionChanged(selStart: Int, selEnd: Int) {
            super.onSelectionChanged(selStart, selEnd)
            if (::service.isInitialized) service.onUpdateSelection(-1, -1, selStart, selEnd, -1, -1)
        }
    }
    val view: KeyboardView get() = service.keyboardView!!
    val state: KeyboardState get() = service.keyboardController.state.value
    val text: String get() = editText.text.toString()

    /** The framework's part: the window token, then the editor's connection, then the window. */
    private val framework by lazy {
        val window = service.window
        window.javaClass.getDeclaredMethod("setToken", IBinder::class.java).apply { isAccessible = true }.invoke(window, Binder())
        service.onCreateInputMethodInterface() as InputMethodService.InputMethodImpl
    }

    init {
        AndroidKeyStoreStandIn.install()
        val repository = SettingsRepository.getInstance(activity)
        // The settings store is a process-wide singleton: every rig starts from the defaults.
        runBlocking { repository.saveSettings(settings(TiviKeysSettings())) }
        editText.inputType = inputType
        activity.setContentView(editText)
        editText.requestFocus()
        service = controller.create().get()
        startInput()
        service.showWindow(true)
        val expected = runBlocking { repository.currentSettings() }
        await { state.settings == expected }
    }

    fun startInput() {
        val info = EditorInfo().apply { packageName = activity.packageName }
        // Across processes the system's connection reports a key event as sent (true) once it is
        // on its way; the field's own connection answers false while still dispatching it.
        val connection = object : InputConnectionWrapper(editText.onCreateInputConnection(info), true) {
            override fun sendKeyEvent(event: KeyEvent): Boolean = super.sendKeyEvent(event).let { true }
        }
        framework.startInput(connection, info)
        idle()
    }

    /** Destroys the service, so no coroutine of this test waits on for a later test's looper. */
    fun close() {
        controller.destroy()
        repeat(5) { idle(); Thread.sleep(10) }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds (DataStore emits on its own threads). */
    fun await(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        error("condition not reached; state: mode=${state.mode} settings=${state.settings}")
    }

    /** Lays the keyboard out at the given width, as the window would. */
    fun layout(widthPx: Int = 960) {
        view.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    /** A finger tap on the key [keyId] of the keyboard view. */
    fun tap(vararg keyIds: String) = keyIds.forEach { keyId ->
        if (view.width == 0 || view.isLayoutRequested) layout()
        val r = view.boundsOf(keyId) ?: error("no key $keyId in ${state.mode}: ${state.currentLayout.allKeys().map { it.id }}")
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0))
        idle()
    }

    /** A remote key pressed and released; [held] keeps it down past the long-press time. */
    fun press(keyCode: Int, held: Boolean = false) {
        val t = SystemClock.uptimeMillis()
        service.onKeyDown(keyCode, KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0))
        if (held) service.onKeyDown(keyCode, KeyEvent(t, t + 1000, KeyEvent.ACTION_DOWN, keyCode, 1))
        service.onKeyUp(keyCode, KeyEvent(t, t + 1100, KeyEvent.ACTION_UP, keyCode, 0))
        idle()
    }

    /** D-pad presses until [keyId] has the focus: rows first, then along the row. */
    fun focus(keyId: String) {
        repeat(40) {
            if (state.focusedKeyId == keyId) return
            val rows = state.currentLayout.rows
            fun pos(id: String) = rows.indices.firstNotNullOf { r -> rows[r].indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { r to it } }
            val (row, col) = pos(keyId)
            val (fromRow, fromCol) = pos(state.focusedKeyId)
            press(when {
                row < fromRow -> KeyEvent.KEYCODE_DPAD_UP
                row > fromRow -> KeyEvent.KEYCODE_DPAD_DOWN
                col < fromCol -> KeyEvent.KEYCODE_DPAD_LEFT
                else -> KeyEvent.KEYCODE_DPAD_RIGHT
            })
        }
        error("focus stuck on ${state.focusedKeyId}, wanted $keyId")
    }
}

/** Starts rigs and closes them after the test, resetting the process-wide diagnostics and benchmark hooks. */
class ImeRule : ExternalResource() {
    private val rigs = mutableListOf<ImeRig>()

    fun start(inputType: Int = InputType.TYPE_CLASS_TEXT, settings: (TiviKeysSettings) -> TiviKeysSettings = { it }) =
        ImeRig(inputType, settings).also { rigs += it }

    override fun after() {
        rigs.forEach { it.close() }
        EditorMetadataDiagnostics.setEnabled(false)
        BenchmarkInstrumentation.attach(null)
    }
}
