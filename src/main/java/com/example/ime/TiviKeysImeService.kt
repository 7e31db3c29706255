/*
 * Runs the keyboard as an InputMethodService that owns the repositories, the KeyboardController
 * and the KeyboardView. onCreate subscribes each repository flow and the controller's state to
 * collector classes on a main-thread scope, then starts listening to the system clipboard.
 * onDestroy stops the listener, clears pending timers and cancels the scope. Editor lifecycle
 * callbacks pass session start, finish and selection to the controller. Remote-control keys become
 * focus moves, OK activation with long-press timing, forward delete and back handling. It also
 * serves the controller's host callbacks: click sound, hiding, opening settings, reading the
 * clipboard and saving the chosen layout.
 */
package com.example.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import com.example.data.ClipboardRepository
import com.example.data.DeviceCategory
import com.example.data.EmoticonRepository
import com.example.data.PrimaryKeyboardLayout
import com.example.data.QuickTextRepository
import com.example.data.SettingsRepository
import com.example.ime.core.AndroidInputConnectionTarget
import com.example.ime.core.CaptureAuthorizationSnapshot
import com.example.ime.core.ClipboardAutoCaptureGate
import com.example.ime.core.ClipboardCaptureCoordinator
import com.example.ime.core.ClipboardCaptureDecision
import com.example.ime.core.ClipboardCaptureEvaluator
import com.example.ime.core.EditorContextManager
import com.example.ime.core.EditorMetadataDiagnostics
import com.example.ime.core.EditorSelectionMetadata
import com.example.ime.core.FocusDirection
import com.example.ime.core.InputConnectionController
import com.example.ime.core.KeyboardHostCallbacks
import com.example.ime.core.KeyboardState
import com.example.ime.core.KeyboardViewportMetrics
import com.example.ime.core.LongPressStateMachine
import com.example.ime.core.SystemNavigationInsets
import com.example.ui.applyEditorDiagnosticsSetting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The keyboard: an input method whose view draws the controller's state. It follows the settings,
 * clipboard, QuickText and emoticon repositories through the collector classes beside it.
 */
class TiviKeysImeService : InputMethodService(), KeyboardHostCallbacks {
    /**
     * Set once in onCreate and read by the collector classes; the private setters keep them from
     * being replaced, and reading one before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var settingsRepository: SettingsRepository
        private set
    lateinit var clipboardRepository: ClipboardRepository
        private set
    lateinit var quickTextRepository: QuickTextRepository
        private set
    lateinit var emoticonRepository: EmoticonRepository
        private set
    lateinit var keyboardController: KeyboardController
        private set
    /**
     * Null until onCreateInputView runs and again after onDestroy.
     */
    var keyboardView: KeyboardView? = null
        private set

    /**
     * SupervisorJob keeps one failing collector from cancelling the rest; Main.immediate runs work
     * on the main thread, at once if already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The threshold lambda reads the current setting on each call, so a settings change applies to
     * the next press.
     */
    private val okPress = LongPressStateMachine { keyboardController.state.value.settings.longPressThresholdMs }
    /**
     * Id of the key focused when OK first went down; non-null only while an OK press is being
     * tracked.
     */
    private var okKeyId: String? = null
    /**
     * Records that the controller took a Back down so the matching up is swallowed too.
     */
    private var backConsumed = false

    override fun onCreate() {
        super.onCreate()
        settingsRepository = SettingsRepository.getInstance(this)
        clipboardRepository = ClipboardRepository.getInstance(this)
        quickTextRepository = QuickTextRepository.getInstance(this)
        emoticonRepository = EmoticonRepository.getInstance(this)
        // The lambda reads currentInputConnection on each use, so commands go to the editor bound
        // at that moment.
        val target = AndroidInputConnectionTarget { currentInputConnection }
        keyboardController = KeyboardController(this, this, InputConnectionController({ target }))

        // Each settings emission also updates the editor diagnostics setting.
        val settingsCollector = SettingsCollector(this)
        collect(settingsRepository.settingsFlow) {
            settingsCollector.invoke(it)
            applyEditorDiagnosticsSetting(it)
        }
        collect(clipboardRepository.entries, ClipboardEntriesCollector(this)::invoke)
        collect(clipboardRepository.loadState, ClipboardLoadStateCollector(this)::invoke)
        collect(quickTextRepository.snippets, QuickTextSnippetsCollector(this)::invoke)
        collect(quickTextRepository.categories, QuickTextCategoriesCollector(this)::invoke)
        collect(quickTextRepository.loadState, QuickTextLoadStateCollector(this)::invoke)
        collect(emoticonRepository.recents, EmoticonRecentsCollector(this)::invoke)
        collect(emoticonRepository.favorites, EmoticonFavoritesCollector(this)::invoke)
        collect(keyboardController.state, KeyboardStateCollector(this)::invoke)
        // Started after the controller exists, because capture authorization reads the
        // controller's state.
        startClipboardCapture()
    }

    private fun <T> collect(flow: Flow<T>, block: suspend (T) -> Unit) {
        // Each flow runs in its own coroutine until the scope is cancelled.
        scope.launch { flow.collect { block(it) } }
    }

    override fun onDestroy() {
        // The listener goes first so no clip change arrives after the coordinator shuts down;
        // clearing the handler drops any pending OK timer.
        stopClipboardCapture()
        handler.removeCallbacksAndMessages(null)
        scope.cancel()
        keyboardView = null
        super.onDestroy()
    }

    // ── Automatic clipboard capture (ClipboardCaptureCoordinator + system clipboard listener) ──
    private var systemClipboard: ClipboardManager? = null
    /**
     * Null until startClipboardCapture succeeds and after stopClipboardCapture.
     */
    private var captureCoordinator: ClipboardCaptureCoordinator? = null
    private var captureEvaluator: ClipboardCaptureEvaluator? = null
    /**
     * Held in a field so the same instance can be removed later.
     */
    private val clipChangedListener = ClipboardManager.OnPrimaryClipChangedListener { onPrimaryClipChanged() }

    private fun startClipboardCapture() {
        // With no clipboard service, capture never starts and the fields stay null, so
        // onPrimaryClipChanged returns early.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        // One gate is shared by the coordinator and the evaluator.
        val gate = ClipboardAutoCaptureGate()
        captureCoordinator = ClipboardCaptureCoordinator(scope, clipboardRepository, gate, { captureAuthorization(keyboardController.state.value) })
        // The timestamp of the clip already present at startup seeds the evaluator; a failed read
        // gives null.
        val present = runCatching { clipboard.primaryClipDescription }.getOrNull()
        captureEvaluator = ClipboardCaptureEvaluator(gate, ClipboardRepository.extractClipTimestampMs(present))
        systemClipboard = clipboard
        clipboard.addPrimaryClipChangedListener(clipChangedListener)
        // A new editor session or another privacy policy drops the capture work queued before it.
        collect(keyboardController.state.map { it.sessionGeneration to it.privacyPolicy }.distinctUntilChanged()) {
            // The state flow also emits its current value when collection starts, so this also
            // runs once at startup.
            captureCoordinator?.invalidatePendingWork()
        }
    }

    private fun stopClipboardCapture() {
        systemClipboard?.removePrimaryClipChangedListener(clipChangedListener)
        systemClipboard = null
        captureCoordinator?.shutdown()
        captureCoordinator = null
    }

    /** Also read off the main thread: the coordinator checks it again before it writes. */
    private fun captureAuthorization(state: KeyboardState) = CaptureAuthorizationSnapshot(
        isConsentGranted = state.settings.isClipboardAutoCollectionAuthorized,
        editorContext = state.editorContext,
        privacyPolicy = state.privacyPolicy,
        manualPrivateMode = state.manualPrivateMode,
        sessionGeneration = state.sessionGeneration
    )

    /** Text copied in another app: recorded when allowed, a sensitive clip tainted. */
    private fun onPrimaryClipChanged() {
        // Both are null after stopClipboardCapture, so a late callback does nothing.
        val clipboard = systemClipboard ?: return
        val coordinator = captureCoordinator ?: return
        val state = keyboardController.state.value
        val authorization = captureAuthorization(state)
        var clip: ClipData? = null
        // The clip is read only if the evaluator invokes the lambda; keeping it in clip lets the
        // sensitive branch reuse that same read.
        val evaluation = captureEvaluator?.evaluate(authorization, authorization.sessionGeneration) {
            clip = runCatching { clipboard.primaryClip }.getOrNull()
            ClipboardRepository.inspectDirectPlainTextCandidate(clip)
        } ?: return
        when (evaluation.decision) {
            // Entry limit and expiration hours come from settings as they stand at the time of the
            // clip event.
            ClipboardCaptureDecision.ELIGIBLE -> coordinator.enqueueAuthorizedCapture(
                evaluation.authorizedText.orEmpty(),
                evaluation.clipTimestampMs,
                authorization.sessionGeneration,
                state.settings.clipboardMaxEntries,
                state.settings.clipboardExpirationHours
            )
            // Passes the first item's text for tainting, or null when there is no clip or it has
            // no items.
            ClipboardCaptureDecision.REJECTED_SENSITIVE_CLIP_METADATA -> coordinator.taintTextOffMainThread(
                evaluation.clipTimestampMs,
                clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
            )
            else -> Unit
        }
    }

    // ── Views and sizing ──────────────────────────────────────────────────────

    override fun onCreateInputView(): View {
        // measureKeyboard is passed so the view can ask for its size for any width.
        val view = KeyboardView(this, keyboardController, ::measureKeyboard)
        keyboardView = view
        // Drawing the current state right away keeps the view from starting blank until the next
        // emission.
        view.render(keyboardController.state.value)
        return view
    }

    /** The keyboard's own preview bar replaces the fullscreen extract view. */
    override fun onEvaluateFullscreenMode(): Boolean = false

    private fun measureKeyboard(widthPx: Int): KeyboardViewportMetrics.Measurement {
        val metrics = resources.displayMetrics
        // Navigation-bar insets by type exist from Android 11; earlier the keyboard reserves none.
        val nav = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) keyboardView?.rootWindowInsets?.getInsets(WindowInsets.Type.navigationBars()) else null
        // rootWindowInsets is null before the view is attached, which also falls back to ZERO.
        val insets = nav?.let { SystemNavigationInsets(it.left, it.right, it.bottom) } ?: SystemNavigationInsets.ZERO
        val state = keyboardController.state.value
        val category = settingsRepository.detectedDeviceCategory
        val m = KeyboardViewportMetrics.measure(
            widthPx = widthPx,
            screenHeightPx = metrics.heightPixels,
            density = metrics.density,
            mode = state.mode,
            keyboardScale = state.settings.keyboardScale,
            standardShowNumberRow = state.settings.standardShowNumberRow,
            isTelevision = category == DeviceCategory.TELEVISION,
            insets = insets
        )
        // Records the category, a size such as "1920x540" and the applied insets for diagnostics.
        EditorMetadataDiagnostics.updateRuntimeViewportMetadata(
            deviceCategory = category.name,
            viewportDimensions = "${widthPx}x${m.totalHeightPx}",
            appliedSystemInsets = insets.formatSummary()
        )
        return m
    }

    fun applyWindowSecurityFlag(secure: Boolean) {
        // Without a window nothing is changed; FLAG_SECURE blocks screenshots and display on
        // insecure screens.
        val w = window?.window ?: return
        if (secure) w.addFlags(WindowManager.LayoutParams.FLAG_SECURE) else w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    // ── Editor session ────────────────────────────────────────────────────────

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // A null EditorInfo gives UNKNOWN selection metadata.
        val selection = attribute?.let { EditorSelectionMetadata(it.initialSelStart, it.initialSelEnd) }
        keyboardController.startSession(EditorContextManager.fromEditorInfo(attribute), selection ?: EditorSelectionMetadata.UNKNOWN)
    }

    override fun onFinishInput() {
        super.onFinishInput()
        keyboardController.finishSession()
    }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // Only the new selection bounds reach the controller.
        keyboardController.onSelectionChanged(newSelStart, newSelEnd)
    }

    // ── Remote keys ───────────────────────────────────────────────────────────

    private fun directionOf(keyCode: Int): FocusDirection? = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> FocusDirection.UP
        KeyEvent.KEYCODE_DPAD_DOWN -> FocusDirection.DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> FocusDirection.LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> FocusDirection.RIGHT
        else -> null
    }

    private fun isOk(keyCode: Int) =
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the keyboard is hidden every key gets the default handling.
        if (!isInputViewShown) return super.onKeyDown(keyCode, event)
        // D-pad keys act on down; their ups are swallowed below.
        directionOf(keyCode)?.let {
            keyboardController.onDpad(it)
            return true
        }
        if (isOk(keyCode)) {
            onOkDown(event)
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
            keyboardController.forwardDelete()
            return true
        }
        // Only the first Back down asks the controller; repeats and unhandled backs fall through
        // to the default.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            backConsumed = keyboardController.handleBack()
            if (backConsumed) return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Cancels the long-press timer; onPressUp returns true when the press counts as a short
        // tap.
        if (isOk(keyCode) && okKeyId != null) {
            handler.removeCallbacksAndMessages(OK_TIMER)
            val id = okKeyId
            okKeyId = null
            if (id != null && okPress.onPressUp(id)) keyboardController.activateFocused(longPress = false)
            return true
        }
        // Swallows the D-pad up whose down was consumed.
        if (directionOf(keyCode) != null && isInputViewShown) return true
        // Swallows the Back up whose down the controller took, then resets the flag.
        if (keyCode == KeyEvent.KEYCODE_BACK && backConsumed) {
            backConsumed = false
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /** The first key-down starts the press and its timer; a repeat past the threshold is a long press. */
    private fun onOkDown(event: KeyEvent) {
        // The focused key id may be null; it is passed on as is.
        val id = keyboardController.state.value.focusedKeyId
        if (event.repeatCount == 0) {
            okKeyId = id
            // The timer is posted under the OK_TIMER token at now plus the threshold, so a key up
            // can cancel it by that token.
            okPress.onPressDown(id, event.eventTime, 0)
            handler.postAtTime({
                if (okPress.onTimerElapsed(id, SystemClock.uptimeMillis())) keyboardController.activateFocused(longPress = true)
            }, OK_TIMER, SystemClock.uptimeMillis() + keyboardController.state.value.settings.longPressThresholdMs)
        } else if (okPress.onPressDown(okKeyId ?: id, event.eventTime, event.repeatCount)) {
            handler.removeCallbacksAndMessages(OK_TIMER)
            keyboardController.activateFocused(longPress = true)
        }
    }

    // ── KeyboardHostCallbacks ─────────────────────────────────────────────────

    override fun onPlayKeyClick() {
        (getSystemService(AUDIO_SERVICE) as? AudioManager)?.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD)
    }

    override fun onDismissKeyboard() {
        // Flags 0 request a plain hide.
        requestHideSelf(0)
    }

    override fun onOpenSettings() {
        // Opens this package's own launch activity; when there is none, a status message is shown
        // instead.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            keyboardController.showStatus("Settings app not found")
            return
        }
        // FLAG_ACTIVITY_NEW_TASK is required when a service context starts an activity; a failure
        // becomes a status message.
        runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { keyboardController.showStatus("Settings could not be opened") }
    }

    override fun onReadSystemClipboardText(): String {
        // Returns an empty string when the service is missing or reading the clip fails.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return ""
        return runCatching { ClipboardRepository.extractPlainText(clipboard.primaryClip, this) }.getOrNull().orEmpty()
    }

    override fun onPrimaryLayoutSelected(layout: PrimaryKeyboardLayout) {
        // Saving runs on the service scope so the callback returns at once.
        scope.launch { PrimaryLayoutSaver(this@TiviKeysImeService, layout).invoke() }
    }

    private companion object {
        /**
         * A unique token that names the OK long-press callback in the handler, so it can be
         * removed without touching other posts.
         */
        val OK_TIMER = Any()
    }
}
