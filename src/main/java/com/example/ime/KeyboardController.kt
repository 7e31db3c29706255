/*
 * Keeps the whole keyboard in one StateFlow of KeyboardState and turns host events into changes of
 * it. Session start and end, selection changes, D-pad, OK, touch and Back arrive from the host; OK
 * and touch become a KeyAction that dispatch runs. An action either changes state, calls
 * InputConnectionController through edit(), which refreshes shift, preview and status, or goes to
 * the panel controller. Every write passes through update(), so each published state has a freshly
 * built layout and a focused key that exists in it. The PrivacyPolicy from PrivacyController
 * decides whether surrounding text, the system clipboard and benchmark counters may be used.
 */
package com.example.ime

import android.content.Context
import com.example.data.PrimaryKeyboardLayout
import com.example.data.TiviKeysSettings
import com.example.ime.core.BenchmarkInstrumentation
import com.example.ime.core.EditorContext
import com.example.ime.core.EditorMetadataDiagnostics
import com.example.ime.core.EditorSelectionMetadata
import com.example.ime.core.FocusDirection
import com.example.ime.core.FocusNavigationEngine
import com.example.ime.core.InputConnectionController
import com.example.ime.core.InputModality
import com.example.ime.core.InputOperationResult
import com.example.ime.core.IpAddressController
import com.example.ime.core.IpBufferState
import com.example.ime.core.KeyAction
import com.example.ime.core.KeySpec
import com.example.ime.core.KeyboardHostCallbacks
import com.example.ime.core.KeyboardLayoutRegistry
import com.example.ime.core.KeyboardMode
import com.example.ime.core.KeyboardState
import com.example.ime.core.MacAddressController
import com.example.ime.core.MacBufferState
import com.example.ime.core.PendingConfirmation
import com.example.ime.core.PrivacyController
import com.example.ime.core.SecondaryCharPopupState
import com.example.ime.core.ShiftState
import com.example.ime.core.StandardToolbarPanel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.abs

/**
 * Holds the one [KeyboardState] and carries out every [KeyAction]; panel actions go to [panels].
 * Runs on the main thread.
 */
class KeyboardController(
    context: Context,
    val host: KeyboardHostCallbacks,
    val input: InputConnectionController
) {
    /**
     * Assigned only at the end of update(), so no other code can publish a state whose layout or
     * focus is stale.
     */
    private val _state = MutableStateFlow(KeyboardState())
    /**
     * Read-only view for the UI and for KeyboardPanelController, which reads the latest value
     * through it on every access.
     */
    val state: StateFlow<KeyboardState> = _state.asStateFlow()

    /**
     * Receives this controller before its constructor finishes; it only reads state lazily and
     * writes back through update() and dispatch().
     */
    val panels = KeyboardPanelController(this, context)

    /** Last selection the editor reported (onUpdateSelection). */
    private var selection = EditorSelectionMetadata.UNKNOWN

    // ── State ─────────────────────────────────────────────────────────────────

    /**
     * Applies [transform], rebuilds the layout and keeps focus on an existing key: the same id,
     * else the nearest key of the same row, else the layout's default (always the default when
     * [resetFocus]).
     */
    fun update(resetFocus: Boolean = false, transform: (KeyboardState) -> KeyboardState) {
        // The previous state is kept so focus and preferredX can be compared after the transform
        // and the old row can be found in nearestKey.
        val old = _state.value
        val next = transform(old)
        // The layout is built from the transformed state, so a change of mode, settings or
        // confirmation shows up in the same update.
        val layout = KeyboardLayoutRegistry.buildLayout(next)
        // Focus fallback chain: the requested id if the new layout has it, then the key under
        // preferredX in the old focus row, then the layout's default, then its first key. With
        // resetFocus the default comes first.
        val focus = when {
            resetFocus -> layout.findById(layout.defaultFocusKeyId)
            else -> layout.findById(next.focusedKeyId) ?: nearestKey(old, layout.rows, next.preferredX)
        } ?: layout.findById(layout.defaultFocusKeyId) ?: layout.allKeys().firstOrNull()
        // A preferredX set by the transform (a D-pad move) or an unmoved focus keeps its anchor.
        val keepX = !resetFocus && (next.preferredX != old.preferredX || focus?.id == old.focusedKeyId)
        // If the layout has no keys at all, focus is null and the id still falls back to
        // defaultFocusKeyId.
        _state.value = next.copy(
            currentLayout = layout,
            focusedKeyId = focus?.id ?: layout.defaultFocusKeyId,
            preferredX = if (keepX) next.preferredX else focus?.xCenter ?: next.preferredX
        )
    }

    /**
     * Finds the row index that held the old focused key in the old layout and looks in the row at
     * the same index of the new layout. It returns null when the old key was not found (index -1)
     * or that row is missing or empty, so minBy never runs on an empty row.
     */
    private fun nearestKey(old: KeyboardState, rows: List<List<KeySpec>>, x: Float): KeySpec? {
        val rowIndex = old.currentLayout.rows.indexOfFirst { row -> row.any { it.id == old.focusedKeyId } }
        val row = rows.getOrNull(rowIndex)?.takeIf { it.isNotEmpty() } ?: return null
        // A key whose span contains x wins. Otherwise the closest centre wins. Example: spans
        // 0..50 and 50..100 with x = 75 pick the second; with x = 120 the second wins by distance.
        return row.firstOrNull { x in it.xStart..it.xEnd } ?: row.minBy { abs(it.xCenter - x) }
    }

    /**
     * A null message clears the status line. The call also rebuilds the layout like any update.
     */
    fun showStatus(message: String?) = update { it.copy(statusMessage = message) }

    /**
     * Every layout other than STANDARD maps to CONNECT.
     */
    private fun primaryModeOf(layout: PrimaryKeyboardLayout) =
        if (layout == PrimaryKeyboardLayout.STANDARD) KeyboardMode.STANDARD else KeyboardMode.CONNECT

    /**
     * Focus is reset only when a primary mode is showing and the new primary differs. A temporary
     * mode stays open, but its returnMode moves to the new primary, so closing it lands there.
     */
    fun applySettings(settings: TiviKeysSettings) {
        val s = _state.value
        val primary = primaryModeOf(settings.primaryLayout)
        update(resetFocus = s.mode.isPrimaryLayout && s.mode != primary) {
            it.copy(
                settings = settings,
                mode = if (it.mode.isPrimaryLayout) primary else it.mode,
                returnMode = if (it.returnMode.isPrimaryLayout) primary else it.returnMode
            )
        }
    }

    /**
     * Panels rebuild only while FACES or CLIPBOARD is showing.
     */
    fun onRepositoryDataUpdated() = panels.onRepositoryDataUpdated()

    // ── Editor session ────────────────────────────────────────────────────────

    fun startSession(editorContext: EditorContext, initialSelection: EditorSelectionMetadata) {
        // Stored before the update, because cursor and delete operations read this field rather
        // than the state.
        selection = initialSelection
        val s = _state.value
        // manualPrivateMode carries over from the previous session into the new policy.
        val policy = PrivacyController.evaluate(editorContext, s.manualPrivateMode)
        val primary = primaryModeOf(s.settings.primaryLayout)
        // Each session starts in the primary mode with focus reset, no popup, confirmation, panel
        // or status. sessionGeneration goes up by one. Shift starts one-shot when defaultUppercase
        // is set; otherwise the input controller computes it for the new editor.
        update(resetFocus = true) {
            it.copy(
                sessionGeneration = it.sessionGeneration + 1,
                editorContext = editorContext,
                privacyPolicy = policy,
                previewSnapshot = input.readSafePreview(policy),
                mode = primary,
                returnMode = primary,
                standardToolbarPanel = StandardToolbarPanel.NONE,
                secondaryCharPopup = null,
                pendingConfirmation = PendingConfirmation.NONE,
                statusMessage = null,
                shiftState = if (it.settings.defaultUppercase) ShiftState.ONE_SHOT else input.computeAutoShiftState(editorContext, policy)
            )
        }
        // Runs after the update so it records the new session's context, policy and generation.
        recordDiagnostics()
    }

    /**
     * Clearing the selection keeps later cursor operations from using offsets of the finished
     * editor. The mode and the panels are left as they are.
     */
    fun finishSession() {
        selection = EditorSelectionMetadata.UNKNOWN
        // The policy is re-evaluated against the inactive context, and the preview is read again
        // under it.
        val inactive = EditorContext.inactive()
        update {
            val policy = PrivacyController.evaluate(inactive, it.manualPrivateMode)
            it.copy(editorContext = inactive, privacyPolicy = policy, previewSnapshot = input.readSafePreview(policy), secondaryCharPopup = null)
        }
    }

    /**
     * Only the preview is refreshed; the shift state is not recomputed on a selection change.
     */
    fun onSelectionChanged(start: Int, end: Int) {
        selection = EditorSelectionMetadata(start, end)
        update { it.copy(previewSnapshot = input.readSafePreview(it.privacyPolicy)) }
    }

    /**
     * Reads the published state; recordIfEnabled decides whether anything is stored.
     */
    private fun recordDiagnostics() {
        val s = _state.value
        EditorMetadataDiagnostics.recordIfEnabled(
            editorContext = s.editorContext,
            manualPrivateMode = s.manualPrivateMode,
            policy = s.privacyPolicy,
            sessionGeneration = s.sessionGeneration,
            activePrimaryLayout = s.settings.primaryLayout.name,
            inputModality = s.inputModality.name,
            standardShowNumberRow = s.settings.standardShowNumberRow
        )
    }

    // ── Keys: D-pad, OK, touch, Back ──────────────────────────────────────────

    fun onDpad(direction: FocusDirection) {
        // While a secondary-character popup is open, it takes the D-pad before panels or layout
        // keys.
        val s = _state.value
        val popup = s.secondaryCharPopup
        if (popup != null) {
            when (direction) {
                FocusDirection.LEFT, FocusDirection.RIGHT -> {
                    val step = if (direction == FocusDirection.LEFT) -1 else 1
                    // Clamped to the options. Example: three options with index 0 and LEFT give
                    // -1, which is coerced to 0. Options are non-empty because OpenSecondaryChars
                    // opens the popup only then.
                    val index = (popup.selectedIndex + step).coerceIn(0, popup.options.lastIndex)
                    update { it.copy(secondaryCharPopup = popup.copy(selectedIndex = index), inputModality = InputModality.DPAD) }
                }
                else -> dispatch(KeyAction.DismissSecondaryChars)
            }
            return
        }
        // Moves are counted only when the policy allows benchmark instrumentation.
        if (s.privacyPolicy.allowBenchmarkInstrumentation) BenchmarkInstrumentation.recordDirectionalMove()
        // The emoji grid or productivity list handles the move first. When it does, key focus
        // stays where it is.
        if (panels.handleDpad(direction)) return
        val result = FocusNavigationEngine.move(
            layout = s.currentLayout,
            currentKeyId = s.focusedKeyId,
            direction = direction,
            preferredX = s.preferredX,
            circularHorizontal = s.settings.circularHorizontalNav,
            circularVertical = s.settings.circularVerticalNav
        )
        // update() re-resolves the focus. Because result.preferredX normally differs from the old
        // value, the engine's column anchor survives.
        update { it.copy(focusedKeyId = result.nextKeyId, preferredX = result.preferredX, inputModality = InputModality.DPAD) }
    }

    /** OK on the focused key (or on the open popup's selected option). */
    fun activateFocused(longPress: Boolean) {
        val s = _state.value
        // This writes only the modality; the snapshot s stays valid for the reads below.
        if (s.inputModality != InputModality.DPAD) update { it.copy(inputModality = InputModality.DPAD) }
        val popup = s.secondaryCharPopup
        // An open popup commits its selected option, or closes when none is selected.
        val action = if (popup != null) {
            popup.selectedOption?.let { KeyAction.CommitSecondaryChar(it) } ?: KeyAction.DismissSecondaryChars
        } else panels.focusedAction(longPress) ?: run {
            // When the focused id is not in the layout, OK does nothing.
            val key = s.currentLayout.findById(s.focusedKeyId) ?: return
            // A long press falls back to the normal action when the key defines none for long
            // press.
            if (longPress) key.longPressAction ?: key.action else key.action
        }
        if (s.privacyPolicy.allowBenchmarkInstrumentation) {
            // Backspace is the only action counted as a correction.
            BenchmarkInstrumentation.recordKeyActivation(isCorrection = action == KeyAction.Backspace)
        }
        dispatch(action)
    }

    /** A tap (or long touch) on [key] in the view. */
    fun onKeyTouched(key: KeySpec, longPress: Boolean) {
        // Focus moves to the touched key before dispatch, so any state the action reads already
        // shows it focused.
        update { it.copy(focusedKeyId = key.id, preferredX = key.xCenter, inputModality = InputModality.TOUCH) }
        dispatch(if (longPress) key.longPressAction ?: key.action else key.action)
    }

    /** Back: closes the innermost open popup, confirmation, mode or panel, else hides the keyboard. */
    fun handleBack(): Boolean {
        // The branches run from the innermost overlay outward; only the first matching one acts.
        val s = _state.value
        when {
            s.secondaryCharPopup != null -> dispatch(KeyAction.DismissSecondaryChars)
            s.pendingConfirmation != PendingConfirmation.NONE -> dispatch(KeyAction.CancelConfirmation)
            // In a temporary mode, the panel first closes its editor or menu. Only when it reports
            // nothing open does the mode close.
            !s.mode.isPrimaryLayout -> if (!panels.handleBack()) dispatch(KeyAction.CloseTemporaryMode)
            s.standardToolbarPanel != StandardToolbarPanel.NONE ->
                dispatch(KeyAction.ToggleStandardToolbarPanel(StandardToolbarPanel.NONE))
            else -> host.onDismissKeyboard()
        }
        // Back is reported as consumed in every branch, including when the keyboard is dismissed.
        return true
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    fun dispatch(action: KeyAction) {
        // The click plays for every action, NoOp included, before the popup check.
        if (_state.value.settings.keypressSoundEnabled) host.onPlayKeyClick()
        // Any action except a commit first closes an open popup. DismissSecondaryChars stops
        // there; every other action then runs with the popup gone.
        if (_state.value.secondaryCharPopup != null && action !is KeyAction.CommitSecondaryChar) {
            update { it.copy(secondaryCharPopup = null) }
            if (action == KeyAction.DismissSecondaryChars) return
        }
        // Read after the possible popup close, so the branches below see the current state.
        val s = _state.value
        // Passed to backspace, cursor, forward-delete and clear operations so they can avoid
        // reading text around the cursor.
        val avoidReading = s.privacyPolicy.avoidReadingSurroundingText
        when (action) {
            is KeyAction.InsertChar -> edit(input.insertTextResult(if (s.isUppercaseActive) action.upper else action.lower), letter = true)
            is KeyAction.InsertText -> edit(input.insertTextResult(action.text))
            is KeyAction.CommitSecondaryChar -> {
                update { it.copy(secondaryCharPopup = null) }
                edit(input.insertTextResult(action.text), letter = true)
            }
            is KeyAction.OpenSecondaryChars -> {
                // If the anchor key is not in the layout, the popup is placed at preferredX. An
                // empty option list opens nothing.
                val anchor = s.currentLayout.findById(action.anchorKeyId)
                if (action.options.isNotEmpty()) update {
                    it.copy(secondaryCharPopup = SecondaryCharPopupState(action.anchorKeyId, anchor?.xCenter ?: s.preferredX, action.options))
                }
            }
            // Reached only when no popup was open, so nothing is left to do.
            KeyAction.DismissSecondaryChars -> Unit
            KeyAction.Space -> edit(input.insertSpaceResult())
            KeyAction.Newline -> edit(input.insertNewlineResult())
            KeyAction.EnterOrDone -> edit(input.performEditorActionResult(s.editorContext))
            // These operations also take the last reported selection, which is UNKNOWN outside a
            // session.
            KeyAction.Backspace -> edit(input.backspaceResult(avoidReading, selection))
            KeyAction.CursorLeft -> edit(input.moveCursorLeftResult(avoidReading, selection))
            KeyAction.CursorRight -> edit(input.moveCursorRightResult(avoidReading, selection))
            KeyAction.CursorHome -> edit(input.moveCursorHomeResult())
            KeyAction.CursorEnd -> edit(input.moveCursorEndResult())
            KeyAction.SelectAll -> edit(input.selectAllResult())
            // The done text is shown only when the operation is accepted; a refusal shows its own
            // message.
            KeyAction.Copy -> edit(input.copyResult(), done = "Copied")
            KeyAction.Cut -> edit(input.cutResult(), done = "Cut to clipboard")
            // The system clipboard is read only when the policy allows direct paste; otherwise
            // pasteResult receives null.
            KeyAction.PasteCurrentClipboard -> edit(
                input.pasteResult(if (s.privacyPolicy.allowDirectClipboardPaste) host.onReadSystemClipboardText() else null)
            )
            // Cycles OFF to ONE_SHOT to CAPS_LOCK and back to OFF.
            KeyAction.Shift -> update {
                it.copy(shiftState = when (it.shiftState) {
                    ShiftState.OFF -> ShiftState.ONE_SHOT
                    ShiftState.ONE_SHOT -> ShiftState.CAPS_LOCK
                    ShiftState.CAPS_LOCK -> ShiftState.OFF
                })
            }
            // Caps lock from any state; from caps lock it goes straight to OFF, never to one-shot.
            KeyAction.ToggleCapsLock -> update {
                it.copy(shiftState = if (it.shiftState == ShiftState.CAPS_LOCK) ShiftState.OFF else ShiftState.CAPS_LOCK)
            }
            is KeyAction.SwitchMode -> switchMode(action.target)
            KeyAction.CloseTemporaryMode -> closeTemporaryMode()
            is KeyAction.ToggleStandardToolbarPanel -> update { it.copy(standardToolbarPanel = action.panel) }
            KeyAction.TogglePrimaryLayout -> selectPrimaryLayout(s.settings.primaryLayout.toggled())
            is KeyAction.SelectPrimaryLayout -> selectPrimaryLayout(action.layout)
            // Flipping private mode re-evaluates the policy, so the preview, the shown panel and
            // the diagnostics are all refreshed under the new rules.
            KeyAction.ToggleManualPrivateMode -> {
                val on = !s.manualPrivateMode
                val policy = PrivacyController.evaluate(s.editorContext, on)
                update {
                    it.copy(
                        manualPrivateMode = on,
                        privacyPolicy = policy,
                        previewSnapshot = input.readSafePreview(policy),
                        statusMessage = if (on) "Private mode on" else "Private mode off"
                    )
                }
                // Panels rebuild because the policy decides which history and lists they may show.
                panels.onRepositoryDataUpdated()
                recordDiagnostics()
            }
            // Focus is requested on the confirmation's cancel key. update() falls back as usual if
            // the rebuilt layout has no key with that id.
            KeyAction.RequestClearField -> update {
                it.copy(pendingConfirmation = PendingConfirmation.CLEAR_HOST_FIELD, focusedKeyId = "confirm_clear_cancel")
            }
            KeyAction.ConfirmClearField -> {
                // The confirmation is cleared before the field is cleared, so the result message
                // lands in a state without the prompt.
                update { it.copy(pendingConfirmation = PendingConfirmation.NONE) }
                edit(input.clearFieldResult(avoidReading), done = "Field cleared")
            }
            // Only the host-field confirmation is cancelled here. Any other pending confirmation
            // goes to the panel controller, which clears the clear-all-clipboard prompt.
            KeyAction.CancelConfirmation ->
                if (s.pendingConfirmation == PendingConfirmation.CLEAR_HOST_FIELD) {
                    update { it.copy(pendingConfirmation = PendingConfirmation.NONE, statusMessage = "Clear cancelled") }
                } else {
                    panels.handle(action)
                }
            KeyAction.OpenSettings -> host.onOpenSettings()
            KeyAction.NoOp -> Unit
            is KeyAction.MacHexChar -> mac { MacAddressController.insertHexChar(it, action.char) }
            is KeyAction.MacPrefix -> mac { MacAddressController.applyPrefix(it, action.prefix) }
            KeyAction.MacToggleCase -> mac { MacAddressController.toggleCase(it) }
            KeyAction.MacCursorLeft -> mac { MacAddressController.moveCursorLeft(it) }
            KeyAction.MacCursorRight -> mac { MacAddressController.moveCursorRight(it) }
            KeyAction.MacBackspace -> mac { MacAddressController.backspace(it) }
            KeyAction.MacClear -> mac { MacAddressController.clear(it) }
            KeyAction.MacSelectAll -> mac { MacAddressController.selectAll(it) }
            KeyAction.MacPaste -> mac { MacAddressController.pasteValidMac(it, host.onReadSystemClipboardText()) }
            // Uses the buffer as it was when dispatch started.
            KeyAction.MacInsert -> insertMac(s.macState)
            is KeyAction.IpChar -> ip { IpAddressController.insertChar(it, action.char) }
            KeyAction.IpBackspace -> ip { IpAddressController.backspace(it) }
            KeyAction.IpCursorLeft -> ip { IpAddressController.moveCursorLeft(it) }
            KeyAction.IpCursorRight -> ip { IpAddressController.moveCursorRight(it) }
            KeyAction.IpClear -> ip { IpAddressController.clear() }
            KeyAction.IpInsert -> insertIp(s.ipState)
            else -> panels.handle(action)
        }
    }

    /** A remote's or keyboard's Forward Delete key; no on-screen key carries it. */
    fun forwardDelete() = edit(input.forwardDeleteResult(_state.value.privacyPolicy.avoidReadingSurroundingText, selection))

    /**
     * Shows the result of an editor operation (its message when refused, [done] when accepted),
     * refreshes the preview and the automatic shift. After a letter a one-shot shift ends.
     */
    fun edit(result: InputOperationResult, letter: Boolean = false, done: String? = null) {
        // Caps lock is never changed. After a letter, or when shift is off, the automatic shift is
        // recomputed. A one-shot shift survives non-letters: one-shot plus Space stays one-shot,
        // while one-shot plus "a" is recomputed.
        update {
            val shift = when {
                it.shiftState == ShiftState.CAPS_LOCK -> ShiftState.CAPS_LOCK
                letter || it.shiftState == ShiftState.OFF -> input.computeAutoShiftState(it.editorContext, it.privacyPolicy)
                else -> it.shiftState
            }
            // An accepted operation shows done, or clears the status when done is null. A refused
            // one shows its userMessage.
            it.copy(
                shiftState = shift,
                previewSnapshot = input.readSafePreview(it.privacyPolicy),
                statusMessage = if (result.isAccepted) done else result.userMessage
            )
        }
    }

    private fun switchMode(target: KeyboardMode) {
        val s = _state.value
        // Switching to the mode already shown does nothing, so buffers and saved focus are not
        // reset.
        if (target == s.mode) return
        if (target.isPrimaryLayout) {
            // A primary target becomes both the mode and the return target.
            update(resetFocus = true) { it.copy(mode = target, returnMode = target) }
            return
        }
        // returnMode and the saved focus are recorded only when leaving a primary mode. Going MAC
        // to IP to close still returns to the original primary and its focused key.
        update(resetFocus = true) {
            it.copy(
                mode = target,
                returnMode = if (it.mode.isPrimaryLayout) it.mode else it.returnMode,
                savedMainFocusKeyId = if (it.mode.isPrimaryLayout) it.focusedKeyId else it.savedMainFocusKeyId,
                pendingConfirmation = PendingConfirmation.NONE,
                statusMessage = null,
                macState = if (target == KeyboardMode.MAC) MacBufferState(uppercase = it.settings.macUppercase) else it.macState,
                ipState = if (target == KeyboardMode.IP) IpBufferState() else it.ipState
            )
        }
        // Runs after the update, so the panel sees the new mode when it resets or restores itself.
        if (target == KeyboardMode.FACES || target == KeyboardMode.CLIPBOARD) panels.onPanelOpened(target)
    }

    /**
     * Does nothing in a primary mode.
     */
    fun closeTemporaryMode() {
        if (_state.value.mode.isPrimaryLayout) return
        // No focus reset here, so the saved key is focused again when the restored layout contains
        // it; otherwise update() falls back.
        update { it.copy(mode = it.returnMode, focusedKeyId = it.savedMainFocusKeyId, pendingConfirmation = PendingConfirmation.NONE) }
    }

    /**
     * The chosen layout is written into the state's settings and becomes both mode and returnMode,
     * with focus reset.
     */
    private fun selectPrimaryLayout(layout: PrimaryKeyboardLayout) {
        val mode = primaryModeOf(layout)
        update(resetFocus = true) {
            it.copy(
                settings = it.settings.copy(primaryLayout = layout),
                mode = mode,
                returnMode = mode,
                statusMessage = "${layout.displayName} layout"
            )
        }
        // The host is told after the state change.
        host.onPrimaryLayoutSelected(layout)
    }

    /**
     * A null validationMessage clears the status line.
     */
    private fun mac(transform: (MacBufferState) -> MacBufferState) = update {
        val next = transform(it.macState)
        it.copy(macState = next, statusMessage = next.validationMessage)
    }

    private fun ip(transform: (IpBufferState) -> IpBufferState) = update {
        val next = transform(it.ipState)
        it.copy(ipState = next, statusMessage = next.validationMessage)
    }

    /**
     * An invalid buffer keeps the mode open and shows the reason both in the buffer and in the
     * status line.
     */
    private fun insertMac(mac: MacBufferState) {
        val (valid, message) = MacAddressController.validateForInsert(mac)
        if (!valid) {
            update { it.copy(macState = mac.copy(validationMessage = message), statusMessage = message) }
            return
        }
        val text = mac.formattedForInsertion()
        // replaceHostFieldOnInsert picks replacing the whole field instead of inserting at the
        // cursor.
        val result = if (mac.replaceHostFieldOnInsert) input.replaceAllTextResult(text) else input.insertTextResult(text)
        // A refused insertion keeps the mode and the buffer, so the user can try again.
        if (!result.isAccepted) {
            update { it.copy(statusMessage = result.userMessage) }
            return
        }
        // The mode closes before edit(), so edit's shift and preview refresh applies to the
        // restored primary layout.
        closeTemporaryMode()
        edit(result, done = "MAC inserted")
    }

    private fun insertIp(ip: IpBufferState) {
        // Validation sees the untrimmed text, but the inserted text is trimmed.
        val validation = IpAddressController.validate(ip.text)
        if (!validation.isValid) {
            update { it.copy(ipState = ip.copy(validationMessage = validation.message), statusMessage = validation.message) }
            return
        }
        val result = input.insertTextResult(ip.text.trim())
        if (!result.isAccepted) {
            update { it.copy(statusMessage = result.userMessage) }
            return
        }
        closeTemporaryMode()
        edit(result, done = "IP inserted")
    }
}
