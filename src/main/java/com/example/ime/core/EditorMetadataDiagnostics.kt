/*
 * Keeps a debug-gated, in-memory description of the current editor field for diagnostics, exposed
 * to observers as read-only state flows. setEnabled switches recording on or off and drops the
 * held snapshot when recording stops. recordIfEnabled builds a snapshot through buildSnapshot,
 * which splits the raw input type with the InputType masks and turns class, variation, IME action
 * and selected flags into readable labels. Viewport metrics arrive separately through
 * updateRuntimeViewportMetadata and are kept in volatile fields. Those fields are merged into each
 * new snapshot and patched into the existing one while recording is on.
 */
package com.example.ime.core

import android.text.InputType
import android.view.inputmethod.EditorInfo
import com.example.BuildConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Opt-in diagnostic-only metadata observer for evaluating EditorInfo.
 *
 * Snapshots are held strictly in memory.
 */
object EditorMetadataDiagnostics {

    /**
     * Starts false, so nothing is recorded until setEnabled turns recording on.
     */
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /**
     * Stays null until the first recordIfEnabled call made while enabled, and goes back to null
     * whenever diagnostics are disabled.
     */
    private val _latestSnapshot = MutableStateFlow<EditorDiagnosticSnapshot?>(null)
    val latestSnapshot: StateFlow<EditorDiagnosticSnapshot?> = _latestSnapshot.asStateFlow()

    /** Last runtime viewport metrics reported through [updateRuntimeViewportMetadata] */
    @Volatile
    private var lastDeviceCategory: String = "UNKNOWN"
    @Volatile
    private var lastViewportDimensions: String = "0x0"
    @Volatile
    private var lastAppliedInsets: String = "L:0 R:0 B:0"

    /**
     * Returns true if diagnostic tooling is available in this build configuration.
     */
    fun isAvailableInBuild(): Boolean {
        // Availability follows the debug build flag, so the default allowInBuild in setEnabled is
        // false in release builds.
        return BuildConfig.DEBUG
    }

    /**
     * Activates or deactivates the diagnostic mode.
     * @param enable Set true to start tracking metadata.
     * @param allowInBuild Must also be true for diagnostics to be turned on.
     */
    fun setEnabled(enable: Boolean, allowInBuild: Boolean = isAvailableInBuild()) {
        // Both inputs must be true. For example, enable=true in a release build with the default
        // allowInBuild gives activate=false, and recording stays off.
        val activate = enable && allowInBuild
        _enabled.value = activate
        // Disabling discards the held snapshot. Enabling does not create one; the first snapshot
        // appears on the next recordIfEnabled call.
        if (!activate) {
            clear()
        }
    }

    /** Empties the stored runtime snapshot */
    fun clear() {
        _latestSnapshot.value = null
    }

    /** Updates the stored viewport metrics; null arguments keep the previous values */
    fun updateRuntimeViewportMetadata(
        deviceCategory: String? = null,
        viewportDimensions: String? = null,
        appliedSystemInsets: String? = null
    ) {
        // The metrics are stored even while diagnostics are off, so a snapshot recorded later
        // still carries the most recent values.
        deviceCategory?.let { lastDeviceCategory = it }
        viewportDimensions?.let { lastViewportDimensions = it }
        appliedSystemInsets?.let { lastAppliedInsets = it }

        // Dynamically update the active snapshot runtime metrics if we are recording
        if (_enabled.value) {
            // Only a snapshot that already exists is patched. If none has been recorded yet, the
            // new metrics wait in the fields until buildSnapshot reads them.
            _latestSnapshot.value?.let { current ->
                _latestSnapshot.value = current.copy(
                    deviceCategory = lastDeviceCategory,
                    viewportDimensions = lastViewportDimensions,
                    appliedSystemInsets = lastAppliedInsets
                )
            }
        }
    }

    /**
     * Maps an active field to an in-memory diagnostic snapshot
     * if diagnostics is enabled.
     */
    fun recordIfEnabled(
        editorContext: EditorContext,
        manualPrivateMode: Boolean,
        policy: PrivacyPolicy,
        sessionGeneration: Long,
        activePrimaryLayout: String = "IPTV_CONNECT",
        inputModality: String = "DPAD",
        standardShowNumberRow: Boolean = true
    ) {
        // While disabled, the call builds nothing and leaves latestSnapshot unchanged; it is null
        // after a disable.
        if (!_enabled.value) return

        // Each call replaces the previous snapshot entirely, so only the most recently recorded
        // field is kept.
        _latestSnapshot.value = buildSnapshot(
            editorContext = editorContext,
            manualPrivateMode = manualPrivateMode,
            policy = policy,
            sessionGeneration = sessionGeneration,
            activePrimaryLayout = activePrimaryLayout,
            inputModality = inputModality,
            standardShowNumberRow = standardShowNumberRow
        )
    }

    /** Composes the decoded EditorInfo snapshot metadata together with the last viewport metrics */
    internal fun buildSnapshot(
        editorContext: EditorContext,
        manualPrivateMode: Boolean,
        policy: PrivacyPolicy,
        sessionGeneration: Long,
        activePrimaryLayout: String = "IPTV_CONNECT",
        inputModality: String = "DPAD",
        standardShowNumberRow: Boolean = true
    ): EditorDiagnosticSnapshot {
        // The three masks split one int into independent parts. For example, TYPE_CLASS_TEXT or
        // TYPE_TEXT_VARIATION_PASSWORD gives 0x81, which splits into class 0x1, variation 0x80 and
        // flags 0.
        val rawType = editorContext.rawInputType
        val typeClass = rawType and InputType.TYPE_MASK_CLASS
        val typeVariation = rawType and InputType.TYPE_MASK_VARIATION
        val typeFlags = rawType and InputType.TYPE_MASK_FLAGS

        // A blank package name is shown as "(none)". toUInt makes negative values print as
        // unsigned hex, so -1 appears as 0xffffffff rather than with a minus sign.
        return EditorDiagnosticSnapshot(
            packageName = editorContext.packageName.ifBlank { "(none)" },
            rawInputType = rawType,
            rawInputTypeHex = "0x" + rawType.toUInt().toString(16),
            decodedInputClass = decodeInputClass(rawType, typeClass),
            decodedInputVariation = decodeInputVariation(typeClass, typeVariation),
            imeAction = decodeImeAction(editorContext.rawImeOptions),
            privacyFlags = decodePrivacyFlags(
                editorContext.rawImeOptions,
                typeFlags,
                editorContext.isNoPersonalizedLearning
            ),
            sessionState = editorContext.sessionState,
            autoPasswordDetected = editorContext.isPasswordField,
            manualPrivateMode = manualPrivateMode,
            effectivePolicy = policy.summaryLabel(),
            sessionGeneration = sessionGeneration,
            activePrimaryLayout = activePrimaryLayout,
            inputModality = inputModality,
            deviceCategory = lastDeviceCategory,
            standardShowNumberRow = standardShowNumberRow,
            viewportDimensions = lastViewportDimensions,
            appliedSystemInsets = lastAppliedInsets
        )
    }

    /**
     * A raw value of TYPE_NULL is checked before the class, because its class bits are also zero.
     * Any class outside the four listed ones is shown with its masked value in hex.
     */
    private fun decodeInputClass(rawType: Int, typeClass: Int): String {
        if (rawType == InputType.TYPE_NULL) return "TYPE_NULL"
        return when (typeClass) {
            InputType.TYPE_CLASS_TEXT -> "TYPE_CLASS_TEXT"
            InputType.TYPE_CLASS_NUMBER -> "TYPE_CLASS_NUMBER"
            InputType.TYPE_CLASS_PHONE -> "TYPE_CLASS_PHONE"
            InputType.TYPE_CLASS_DATETIME -> "TYPE_CLASS_DATETIME"
            else -> "UNKNOWN_CLASS(0x${typeClass.toString(16)})"
        }
    }

    /**
     * Variation bits are read only in the context of their class, because the same bit pattern
     * names different variations in different classes. TYPE_CLASS_PHONE and unknown classes give
     * "NONE". An unlisted variation within a known class falls back to a hex label such as
     * TEXT_VARIATION(0x...).
     */
    private fun decodeInputVariation(typeClass: Int, variation: Int): String {
        return when (typeClass) {
            InputType.TYPE_CLASS_TEXT -> when (variation) {
                InputType.TYPE_TEXT_VARIATION_NORMAL -> "TYPE_TEXT_VARIATION_NORMAL"
                InputType.TYPE_TEXT_VARIATION_URI -> "TYPE_TEXT_VARIATION_URI"
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS -> "TYPE_TEXT_VARIATION_EMAIL_ADDRESS"
                InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE -> "TYPE_TEXT_VARIATION_SHORT_MESSAGE"
                InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE -> "TYPE_TEXT_VARIATION_LONG_MESSAGE"
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME -> "TYPE_TEXT_VARIATION_PERSON_NAME"
                InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS -> "TYPE_TEXT_VARIATION_POSTAL_ADDRESS"
                InputType.TYPE_TEXT_VARIATION_PASSWORD -> "TYPE_TEXT_VARIATION_PASSWORD"
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD -> "TYPE_TEXT_VARIATION_VISIBLE_PASSWORD"
                InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT -> "TYPE_TEXT_VARIATION_WEB_EDIT_TEXT"
                InputType.TYPE_TEXT_VARIATION_FILTER -> "TYPE_TEXT_VARIATION_FILTER"
                InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> "TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS"
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD -> "TYPE_TEXT_VARIATION_WEB_PASSWORD"
                else -> "TEXT_VARIATION(0x${variation.toString(16)})"
            }
            InputType.TYPE_CLASS_NUMBER -> when (variation) {
                InputType.TYPE_NUMBER_VARIATION_NORMAL -> "TYPE_NUMBER_VARIATION_NORMAL"
                InputType.TYPE_NUMBER_VARIATION_PASSWORD -> "TYPE_NUMBER_VARIATION_PASSWORD"
                else -> "NUMBER_VARIATION(0x${variation.toString(16)})"
            }
            InputType.TYPE_CLASS_DATETIME -> when (variation) {
                InputType.TYPE_DATETIME_VARIATION_NORMAL -> "TYPE_DATETIME_VARIATION_NORMAL"
                InputType.TYPE_DATETIME_VARIATION_DATE -> "TYPE_DATETIME_VARIATION_DATE"
                InputType.TYPE_DATETIME_VARIATION_TIME -> "TYPE_DATETIME_VARIATION_TIME"
                else -> "DATETIME_VARIATION(0x${variation.toString(16)})"
            }
            else -> "NONE"
        }
    }

    /**
     * Masking with IME_MASK_ACTION keeps flag bits such as IME_FLAG_NO_EXTRACT_UI from changing
     * the match. Any action value not listed, including custom ones, maps to IME_ACTION_OTHER.
     */
    private fun decodeImeAction(imeOptions: Int): String {
        return when (imeOptions and EditorInfo.IME_MASK_ACTION) {
            EditorInfo.IME_ACTION_UNSPECIFIED -> "IME_ACTION_UNSPECIFIED"
            EditorInfo.IME_ACTION_NONE -> "IME_ACTION_NONE"
            EditorInfo.IME_ACTION_GO -> "IME_ACTION_GO"
            EditorInfo.IME_ACTION_SEARCH -> "IME_ACTION_SEARCH"
            EditorInfo.IME_ACTION_SEND -> "IME_ACTION_SEND"
            EditorInfo.IME_ACTION_NEXT -> "IME_ACTION_NEXT"
            EditorInfo.IME_ACTION_DONE -> "IME_ACTION_DONE"
            EditorInfo.IME_ACTION_PREVIOUS -> "IME_ACTION_PREVIOUS"
            else -> "IME_ACTION_OTHER"
        }
    }

    /**
     * Labels are added in a fixed order, and the list is empty when nothing applies. The
     * no-personalized-learning label comes from the boolean argument, not from the imeOptions
     * bits.
     */
    private fun decodePrivacyFlags(
        imeOptions: Int,
        inputFlags: Int,
        noPersonalized: Boolean
    ): List<String> {
        val flags = mutableListOf<String>()
        if (noPersonalized) {
            flags.add("IME_FLAG_NO_PERSONALIZED_LEARNING")
        }
        if ((imeOptions and EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0) {
            flags.add("IME_FLAG_NO_EXTRACT_UI")
        }
        if ((imeOptions and EditorInfo.IME_FLAG_NO_FULLSCREEN) != 0) {
            flags.add("IME_FLAG_NO_FULLSCREEN")
        }
        // Text flags are tested whatever the input class is, so a number field whose flag bits
        // overlap these masks would still get these labels.
        if ((inputFlags and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0) {
            flags.add("TYPE_TEXT_FLAG_NO_SUGGESTIONS")
        }
        if ((inputFlags and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
            flags.add("TYPE_TEXT_FLAG_MULTI_LINE")
        }
        return flags
    }
}
