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
import android.widget.EditText
import com.example.data.SettingsRepository
import com.example.data.TiviKeysSettings
import com.example.ime.core.KeyboardState
import com.example.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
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
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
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
        service = Robolectric.buildService(TiviKeysImeService::class.java).create().get()
        startInput()
        service.showWindow(true)
        val expected = runBlocking { repository.currentSettings() }
        await { state.settings == expected }
    }

    fun startInput() {
        val info = EditorInfo().apply { packageName = activity.packageName }
        framework.startInput(editText.onCreateInputConnection(info), info)
        idle()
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

    /** D-pad moves until [keyId] has the focus (searches the layout's reachable keys). */
    fun focus(keyId: String) {
        for (code in listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP)) {
            repeat(12) {
                if (state.focusedKeyId == keyId) return
                val row = state.currentLayout.rows.indexOfFirst { r -> r.any { it.id == keyId } }
                val current = state.currentLayout.rows.indexOfFirst { r -> r.any { it.id == state.focusedKeyId } }
                when {
                    row < current -> press(KeyEvent.KEYCODE_DPAD_UP)
                    row > current -> press(KeyEvent.KEYCODE_DPAD_DOWN)
                    else -> {
                        val target = state.currentLayout.findById(keyId)!!.colIndex
                        val col = state.currentLayout.findById(state.focusedKeyId)!!.colIndex
                        press(if (target < col) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT)
                    }
                }
            }
        }
        check(state.focusedKeyId == keyId) { "focus stuck on ${state.focusedKeyId}, wanted $keyId" }
    }
}
