/*
 * Holds the whole keyboard logic state as one immutable value, whose defaults describe a fresh
 * session in CONNECT mode with D-pad input. The default privacyPolicy and currentLayout are built
 * from the same inputs as the default editorContext, shiftState, pendingConfirmation and
 * manualPrivateMode fields. A copy that changes those source fields keeps the old policy and
 * layout unless they are passed too.
 */
package com.example.ime.core

import com.example.data.TiviKeysSettings

/**
 * Single source of truth for keyboard logic state.
 */
data class KeyboardState(
    val sessionGeneration: Long = 0L,
    val mode: KeyboardMode = KeyboardMode.CONNECT,
    val returnMode: KeyboardMode = KeyboardMode.CONNECT,
    val inputModality: InputModality = InputModality.DPAD,
    val shiftState: ShiftState = ShiftState.OFF,
    val focusedKeyId: String = "key_g",
    val preferredX: Float = 0.36f,
    val savedMainFocusKeyId: String = "key_g",
    val manualPrivateMode: Boolean = false,
    val standardToolbarPanel: StandardToolbarPanel = StandardToolbarPanel.NONE,
    val secondaryCharPopup: SecondaryCharPopupState? = null,
    val editorContext: EditorContext = EditorContext.inactive(),
    val privacyPolicy: PrivacyPolicy = PrivacyController.evaluate(EditorContext.inactive(), false),
    val previewSnapshot: PreviewSnapshot = PreviewSnapshot.SECURE_REDACTED,
    val macState: MacBufferState = MacBufferState(),
    val ipState: IpBufferState = IpBufferState(),
    val facesState: FacesPanelState = FacesPanelState(),
    val clipboardState: ClipboardPanelState = ClipboardPanelState(),
    val pendingConfirmation: PendingConfirmation = PendingConfirmation.NONE,
    val statusMessage: String? = null,
    val settings: TiviKeysSettings = TiviKeysSettings(),
    val currentLayout: KeyboardLayoutSpec = KeyboardLayoutRegistry.buildConnectLayout(
        shiftState = ShiftState.OFF,
        editorContext = EditorContext.inactive(),
        pendingConfirmation = PendingConfirmation.NONE,
        manualPrivateMode = false
    )
) {
    /**
     * Read from shiftState on every access, so it can never disagree with it; true for ONE_SHOT
     * and CAPS_LOCK, false for OFF and any other shift value.
     */
    val isUppercaseActive: Boolean
        get() = shiftState == ShiftState.ONE_SHOT || shiftState == ShiftState.CAPS_LOCK
}
