/*
 * Holds the keyboard's user settings as one immutable value, and every change yields a new copy.
 * The companion's MAC prefix normalizer is used by sanitized(), which also keeps the clipboard
 * history flag consistent with the recorded consent, while withClipboardConsentDecision() records
 * a consent answer by updating three fields together.
 */
package com.example.data

data class TiviKeysSettings(
    val primaryLayout: PrimaryKeyboardLayout = PrimaryKeyboardLayout.IPTV_CONNECT,
    val standardShowNumberRow: Boolean = true,
    val themeId: TiviKeysThemeId = TiviKeysThemeId.CARBON,
    val keyboardScale: Float = 1f,
    val keyTextScale: Float = 1f,
    val focusStyle: FocusIndicatorStyle = FocusIndicatorStyle.FILL_AND_BORDER,
    val keySpacingDp: Float = 5f,
    val keypressSoundEnabled: Boolean = false,
    val animationsEnabled: Boolean = false,
    val circularHorizontalNav: Boolean = true,
    val circularVerticalNav: Boolean = false,
    val longPressThresholdMs: Long = 500L,
    val defaultUppercase: Boolean = false,
    val clipboardConsentState: ClipboardConsentState = ClipboardConsentState.NOT_REQUESTED,
    val clipboardHistoryEnabled: Boolean = false,
    val legacyClipboardConsentMigrationPending: Boolean = false,
    val clipboardMaxEntries: Int = StorageLimits.DEFAULT_UNPINNED_CLIPBOARD_CAPACITY,
    val clipboardExpirationHours: Int = 24,
    val macUppercase: Boolean = true,
    val macPrefixes: List<String> = DEFAULT_MAC_PREFIXES,
    val emailDomainShortcuts: List<String> = DEFAULT_EMAIL_DOMAINS,
    val returnToConnectAfterEmoticon: Boolean = false,
    val editorDiagnosticsEnabled: Boolean = false
) {
    /**
     * True only when both consent is GRANTED and history is enabled, so granted consent with
     * history switched off still yields false.
     */
    val isClipboardAutoCollectionAuthorized: Boolean
        get() = clipboardConsentState == ClipboardConsentState.GRANTED && clipboardHistoryEnabled

    /**
     * Either answer clears the legacy migration flag, and declining also switches history off.
     */
    fun withClipboardConsentDecision(granted: Boolean): TiviKeysSettings = copy(
        clipboardConsentState = if (granted) ClipboardConsentState.GRANTED else ClipboardConsentState.DECLINED_OR_DISABLED,
        clipboardHistoryEnabled = granted,
        legacyClipboardConsentMigrationPending = false
    )

    // Clamps numeric settings to their allowed ranges and drops malformed MAC prefixes and e-mail domains.
    fun sanitized(): TiviKeysSettings {
        // History switched on without granted consent resets the state to NOT_REQUESTED; with
        // history off, any stored state, such as a decline, is kept.
        val safeConsentState = if (clipboardHistoryEnabled && clipboardConsentState != ClipboardConsentState.GRANTED)
            ClipboardConsentState.NOT_REQUESTED else clipboardConsentState
        // After the reset above, history stays enabled only when consent is GRANTED.
        val safeEnabled = safeConsentState == ClipboardConsentState.GRANTED && clipboardHistoryEnabled
        // MAC prefixes are de-duplicated after normalizing, so "00-1a-79" and "00:1A:79" collapse
        // to one entry before the first 12 are kept.
        return copy(
            keyboardScale = keyboardScale.coerceIn(0.85f, 1.25f),
            keyTextScale = keyTextScale.coerceIn(0.85f, 1.30f),
            keySpacingDp = keySpacingDp.coerceIn(2f, 10f),
            longPressThresholdMs = longPressThresholdMs.coerceIn(300L, 900L),
            clipboardConsentState = safeConsentState,
            clipboardHistoryEnabled = safeEnabled,
            clipboardMaxEntries = clipboardMaxEntries.coerceIn(StorageLimits.MIN_UNPINNED_CLIPBOARD_CAPACITY, StorageLimits.MAX_UNPINNED_CLIPBOARD_CAPACITY),
            clipboardExpirationHours = clipboardExpirationHours.coerceIn(0, 24 * 30),
            macPrefixes = macPrefixes.mapNotNull { normalizeMacPrefix(it) }.distinct().take(12),
            emailDomainShortcuts = emailDomainShortcuts
                .map { it.trim() }
                .filter { it.startsWith("@") && it.length >= 4 && !it.contains(" ") }
                .distinct()
                .take(8)
        )
    }

    companion object {
        val DEFAULT_MAC_PREFIXES = listOf("00:1A:79", "00:1B:79")
        val DEFAULT_EMAIL_DOMAINS = listOf("@gmail.com", "@outlook.com", "@yahoo.com")

        fun normalizeMacPrefix(raw: String): String? {
            // Non-hex characters are dropped, so "00-1a-79" becomes "001A79".
            val hex = raw.uppercase().filter { it in '0'..'9' || it in 'A'..'F' }
            // The result must have an even length of 2 to 10 digits, so "0:1A" (giving "01A")
            // returns null, while "001A79" becomes "00:1A:79".
            if (hex.length !in 2..10 || hex.length % 2 != 0) return null
            return hex.chunked(2).joinToString(":")
        }
    }
}
