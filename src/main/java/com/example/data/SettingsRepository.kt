/*
 * Stores keyboard settings as raw key-value pairs in a storage backend and turns them into
 * `TiviKeysSettings` for readers. `settingsFlow` decodes each emission of `backend.rawValues` and
 * combines it with an in-memory force-revoke flag that can switch clipboard collection off without
 * touching storage. Every mutation takes `updateMutex`, reads the current value through
 * `settingsFlow.first()`, sanitizes the new value and writes every key through
 * `saveSettingsInternal`. Consent decline and reset raise the force-revoke flag before any storage
 * I/O. A successful save then clears it again. `getInstance` builds a single process-wide
 * repository that uses a DataStore backend, a probe of files on disk and a device classifier.
 */
package com.example.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * DataStore-backed settings repository with lock-protected mutation.
 *
 * Clipboard consent defaults when the consent key is missing:
 * - No legacy boolean: default off (NOT_REQUESTED)
 * - Legacy boolean false: DECLINED_OR_DISABLED
 * - Legacy boolean true: NOT_REQUESTED with legacy migration pending
 *
 * All mutations are serialized by a Mutex and written through the storage backend's update.
 */
class SettingsRepository @JvmOverloads constructor(
    private val backend: SettingsStorageBackend,
    private val hasLegacyInstallationData: () -> Boolean = { false },
    private val deviceCategoryProvider: () -> DeviceCategory = { DeviceCategory.TELEVISION }
) {
    // These keys are the storage names of the fields. If one is renamed, values already stored
    // under the old name stop being read, and `decodeSettings` falls back to the default for that
    // field.
    companion object {
        private const val KEY_PRIMARY_LAYOUT = "primary_layout"
        private const val KEY_STANDARD_SHOW_NUMBER_ROW = "standard_show_number_row"
        private const val KEY_LAYOUT_DEFAULT_SCHEMA = "layout_default_schema"
        private const val KEY_THEME = "theme_id"
        private const val KEY_THEME_DEFAULT_SCHEMA = "theme_default_schema"
        private const val KEY_SCALE = "keyboard_scale"
        private const val KEY_TEXT_SCALE = "key_text_scale"
        private const val KEY_FOCUS_STYLE = "focus_style"
        private const val KEY_SPACING = "key_spacing_dp"
        private const val KEY_SOUND = "keypress_sound"
        private const val KEY_ANIMATIONS = "animations_enabled"
        private const val KEY_CIRCULAR_H = "circular_h_nav"
        private const val KEY_CIRCULAR_V = "circular_v_nav"
        private const val KEY_LONG_PRESS_MS = "long_press_ms"
        private const val KEY_DEFAULT_UPPER = "default_uppercase"
        private const val KEY_CLIPBOARD_CONSENT = "clipboard_consent_state"
        private const val KEY_CLIPBOARD_ENABLED = "clipboard_history_enabled"
        private const val KEY_CLIPBOARD_MAX = "clipboard_max_entries"
        private const val KEY_CLIPBOARD_EXPIRE_HOURS = "clipboard_expiration_hours"
        private const val KEY_MAC_UPPER = "mac_uppercase"
        private const val KEY_MAC_PREFIXES = "mac_prefixes"
        private const val KEY_EMAIL_DOMAINS = "email_domain_shortcuts"
        private const val KEY_RETURN_AFTER_FACE = "return_after_face"
        private const val KEY_EDITOR_DIAGNOSTICS = "editor_diagnostics_enabled"
        /**
         * The two schema markers are written on every save. `decodeSettings` only checks that they
         * are present as numbers and ignores their value, so once any save has happened the
         * one-time migration of a legacy layout or theme can no longer be triggered.
         */
        private const val CURRENT_LAYOUT_DEFAULT_SCHEMA = 1
        private const val CURRENT_THEME_DEFAULT_SCHEMA = 2

        /**
         * Best-effort, read-only probe for data left behind by a previous installation
         * (secure clipboard/QuickText files, emoticon preferences).
         *
         * Does not read `clipboard_history_enabled`. Any filesystem error just returns
         * `false` instead of crashing repository init.
         */
        internal fun detectLegacyAppDataOnDisk(appContext: Context): Boolean = runCatching {
            // Any one of the three files is enough to report leftover data. Only `exists()` is
            // called, so nothing is read or created.
            val secureDir = File(appContext.filesDir, "tivikeys_secure")
            val hasClipboard = File(secureDir, "clipboard_history.enc").exists()
            val hasQuickText = File(secureDir, "quicktext_snippets.enc").exists()
            val sharedPrefsDir = File(appContext.applicationInfo.dataDir, "shared_prefs")
            val hasEmoticonPrefs = File(sharedPrefsDir, "tivikeys_emoticons.xml").exists()
            hasClipboard || hasQuickText || hasEmoticonPrefs
        }.getOrDefault(false)

        @Volatile
        private var instance: SettingsRepository? = null

        /**
         * This uses double-checked locking. The unlocked read serves the common path, and the
         * second check inside `synchronized` stops two racing callers from each building a
         * repository. The lambdas capture `applicationContext`, not the caller's context.
         */
        fun getInstance(context: Context): SettingsRepository {
            return instance ?: synchronized(this) {
                val appContext = context.applicationContext
                instance ?: run {
                    val dataStore = appContext.tiviKeysSettingsDataStore
                    val backend = DataStoreSettingsBackend(dataStore)
                    SettingsRepository(
                        backend = backend,
                        hasLegacyInstallationData = { detectLegacyAppDataOnDisk(appContext) },
                        deviceCategoryProvider = { DeviceFormFactorClassifier.classify(appContext) }
                    ).also { instance = it }
                }
            }
        }
    }

    // The probe runs at most once for each repository, and any exception counts as no legacy data.
    // `decodeSettings` only reaches it when the prefs map is empty, because `isNotEmpty()`
    // short-circuits the check first.
    private val legacyDataDetected: Boolean by lazy {
        runCatching { hasLegacyInstallationData() }.getOrDefault(false)
    }

    // The classifier runs once on first use, and any exception falls back to TELEVISION. The value
    // is shared by the layout default in decoding and by `resetToDefaultsResult`.
    val detectedDeviceCategory: DeviceCategory by lazy {
        runCatching { deviceCategoryProvider() }.getOrDefault(DeviceCategory.TELEVISION)
    }

    // This flag lives only in memory. After a process restart it starts as false again, and the
    // clipboard fields then reflect only what was stored.
    private val _clipboardCollectionForceRevoked = MutableStateFlow(false)

    // `combine` emits again when either storage or the flag changes. While the flag is true, the
    // three clipboard fields are forced off whatever storage contains, so collectors stop
    // capturing without waiting for a write.
    val settingsFlow: Flow<TiviKeysSettings> = combine(
        backend.rawValues.map { prefs ->
            decodeSettings(prefs)
        },
        _clipboardCollectionForceRevoked
    ) { decoded, forceRevoked ->
        if (forceRevoked) {
            decoded.copy(
                clipboardConsentState = ClipboardConsentState.DECLINED_OR_DISABLED,
                clipboardHistoryEnabled = false,
                legacyClipboardConsentMigrationPending = false
            )
        } else {
            decoded
        }
    }

    // The first emission already has the force-revoke override applied. Callers and transforms
    // therefore see revoked clipboard state as soon as the flag is raised.
    suspend fun currentSettings(): TiviKeysSettings = settingsFlow.first()

    /**
     * Serializes read-transform-write updates so concurrent callers cannot lose each other's changes.
     */
    private val updateMutex = Mutex()

    // This wrapper drops the `StorageOperationResult`, so a failed save is silent to its callers.
    suspend fun updateSettings(transform: (TiviKeysSettings) -> TiviKeysSettings) {
        updateSettingsResult(transform)
    }

    // The transform gets the override-applied settings, and its output is sanitized before
    // authorization is compared. Raising the flag before the write means collection stops even if
    // the save fails, because the flag is only cleared later by a successful authorized save.
    suspend fun updateSettingsResult(transform: (TiviKeysSettings) -> TiviKeysSettings): StorageOperationResult<TiviKeysSettings> {
        updateMutex.withLock {
            val current = currentSettings()
            val updated = transform(current).sanitized()

            // If clipboard authorization is being revoked here, set force-revoke first
            if (current.isClipboardAutoCollectionAuthorized && !updated.isClipboardAutoCollectionAuthorized) {
                _clipboardCollectionForceRevoked.value = true
            }

            // Returning inside `withLock` still releases the mutex, so the whole
            // read-transform-write runs as one critical section against the other mutators.
            return saveSettingsInternal(updated)
        }
    }

    /**
     * Sets clipboard consent within the same Mutex as settings updates.
     *
     * Decline stops collection even if the persist fails.
     */
    suspend fun setClipboardConsent(granted: Boolean) {
        setClipboardConsentResult(granted)
    }

    // Consent changes share `updateMutex` with `updateSettingsResult`, so a concurrent transform
    // cannot overwrite the consent decision with stale settings.
    suspend fun setClipboardConsentResult(granted: Boolean): StorageOperationResult<TiviKeysSettings> {
        updateMutex.withLock {
            if (!granted) {
                // Revoke in-memory gate before DataStore I/O — clipboard capture stops immediately
                _clipboardCollectionForceRevoked.value = true
            }

            // On decline the flag is already raised here, so `current` carries the overridden
            // clipboard fields before the consent decision is applied.
            val current = currentSettings()
            val updated = current.withClipboardConsentDecision(granted).sanitized()
            // The backend's own failure message is discarded and replaced with a consent-specific
            // one further down.
            return when (saveSettingsInternal(updated)) {
                is StorageOperationResult.Success -> {
                    // On grant the flag is cleared only after a successful write. A failed grant
                    // leaves it as it was, so a previously revoked gate stays revoked.
                    if (granted) {
                        _clipboardCollectionForceRevoked.value = false
                    }
                    StorageOperationResult.Success(
                        updated,
                        if (granted) {
                            "Clipboard history enabled (local encrypted storage)"
                        } else {
                            "Clipboard history disabled — existing saved entries preserved"
                        }
                    )
                }
                is StorageOperationResult.Failure -> {
                    val message = if (granted) {
                        "Could not save clipboard consent. Automatic clipboard collection remains disabled."
                    } else {
                        // In-memory gate already stopped collection so we keep the revoked flag;
                        // surface to the user that persisted consent may not survive restart.
                        "Clipboard collection stopped immediately, but saving the setting failed and may not persist after restart."
                    }
                    // The `Failure` returned here carries no settings, and the flag stays raised
                    // in the decline case.
                    StorageOperationResult.Failure(
                        StorageFailureReason.PERSISTENCE_FAILED,
                        message
                    )
                }
            }
        }
    }

    /** Full settings save with sanitization and lock protection. */
    suspend fun saveSettings(settings: TiviKeysSettings) {
        // The whole settings value is written over storage, and the result is ignored. This path
        // never raises the force-revoke flag, and the flag is cleared only if the saved settings
        // authorize collection.
        updateMutex.withLock {
            saveSettingsInternal(settings.sanitized())
        }
    }

    /**
     * Resets settings to defaults, revoking clipboard consent and stopping collection.
     * Protected by Mutex to prevent lost-update races.
     */
    suspend fun resetToDefaults() {
        resetToDefaultsResult()
    }

    // The flag is raised before any I/O and cleared only after the defaults are persisted. A
    // failed reset therefore leaves collection stopped, while the old stored settings remain.
    suspend fun resetToDefaultsResult(): StorageOperationResult<TiviKeysSettings> {
        updateMutex.withLock {
            // Revoke in-memory gate before DataStore I/O
            _clipboardCollectionForceRevoked.value = true

            // The layout default follows the detected device category, and the number row and
            // CARBON theme are set explicitly. All other fields, including clipboard consent, take
            // the constructor defaults of `TiviKeysSettings`.
            val defaults = TiviKeysSettings(
                primaryLayout = DeviceFormFactorClassifier.defaultPrimaryLayoutFor(detectedDeviceCategory),
                standardShowNumberRow = true,
                themeId = TiviKeysThemeId.CARBON
            )
            // The backend's `Failure` is passed on unchanged, unlike in the consent path.
            return when (val persistResult = saveSettingsInternal(defaults)) {
                is StorageOperationResult.Success -> {
                    _clipboardCollectionForceRevoked.value = false
                    StorageOperationResult.Success(defaults, "Settings restored to defaults")
                }
                is StorageOperationResult.Failure -> persistResult
            }
        }
    }

    // Every key is written inside one `backend.update` call, including both schema markers. Any
    // exception thrown by `update` becomes `PERSISTENCE_FAILED`, and the force-revoke flag is left
    // untouched in that case.
    private suspend fun saveSettingsInternal(clean: TiviKeysSettings): StorageOperationResult<TiviKeysSettings> {
        return runCatching {
            backend.update { map ->
                map[KEY_PRIMARY_LAYOUT] = clean.primaryLayout.name
                map[KEY_STANDARD_SHOW_NUMBER_ROW] = clean.standardShowNumberRow
                map[KEY_LAYOUT_DEFAULT_SCHEMA] = CURRENT_LAYOUT_DEFAULT_SCHEMA
                map[KEY_THEME] = clean.themeId.name
                map[KEY_SCALE] = clean.keyboardScale
                map[KEY_TEXT_SCALE] = clean.keyTextScale
                map[KEY_FOCUS_STYLE] = clean.focusStyle.name
                map[KEY_SPACING] = clean.keySpacingDp
                map[KEY_SOUND] = clean.keypressSoundEnabled
                map[KEY_ANIMATIONS] = clean.animationsEnabled
                map[KEY_CIRCULAR_H] = clean.circularHorizontalNav
                map[KEY_CIRCULAR_V] = clean.circularVerticalNav
                map[KEY_LONG_PRESS_MS] = clean.longPressThresholdMs
                map[KEY_DEFAULT_UPPER] = clean.defaultUppercase
                map[KEY_CLIPBOARD_CONSENT] = clean.clipboardConsentState.name
                // This key stores the derived authorization rather than `clipboardHistoryEnabled`.
                // When the stored consent is GRANTED, `decodeSettings` reads it back as the
                // enabled value, so a granted state with false here decodes as GRANTED but
                // disabled.
                map[KEY_CLIPBOARD_ENABLED] = clean.isClipboardAutoCollectionAuthorized
                map[KEY_CLIPBOARD_MAX] = clean.clipboardMaxEntries
                map[KEY_CLIPBOARD_EXPIRE_HOURS] = clean.clipboardExpirationHours
                map[KEY_MAC_UPPER] = clean.macUppercase
                map[KEY_MAC_PREFIXES] = encodeStringList(clean.macPrefixes)
                map[KEY_EMAIL_DOMAINS] = encodeStringList(clean.emailDomainShortcuts)
                map[KEY_RETURN_AFTER_FACE] = clean.returnToConnectAfterEmoticon
                map[KEY_EDITOR_DIAGNOSTICS] = clean.editorDiagnosticsEnabled
                map[KEY_THEME_DEFAULT_SCHEMA] = CURRENT_THEME_DEFAULT_SCHEMA
            }
            // The flag is cleared only after the write succeeded and the saved settings authorize
            // collection. A failed save cannot lift a revocation.
            if (clean.isClipboardAutoCollectionAuthorized) {
                _clipboardCollectionForceRevoked.value = false
            }
            StorageOperationResult.Success(clean)
        }.getOrElse {
            StorageOperationResult.Failure(
                StorageFailureReason.PERSISTENCE_FAILED,
                "Could not save settings to device storage. Previous settings were preserved."
            )
        }
    }

    /**
     * Raw map decoding.
     *
     * Consent defaults:
     * - Explicit NOT_REQUESTED/GRANTED/DECLINED_OR_DISABLED values are honored as-is.
     * - Missing/corrupt consent with legacy boolean true → NOT_REQUESTED with migration pending.
     * - Missing/corrupt consent with legacy boolean false → DECLINED_OR_DISABLED.
     * - Missing consent with no legacy boolean → default not requested (private-by-default).
     */
    private fun decodeSettings(prefs: Map<String, Any?>): TiviKeysSettings {
        // These constructor defaults fill in any field whose key is missing or holds the wrong
        // type.
        val defaults = TiviKeysSettings()
        val decodedConsentState = ClipboardConsentState.fromString(
            prefs[KEY_CLIPBOARD_CONSENT] as? String
        )
        // `as? Boolean` gives null both when the key is missing and when it holds a non-boolean
        // value, so corrupt data takes the "no legacy boolean" branch.
        val legacyEnabled = prefs[KEY_CLIPBOARD_ENABLED] as? Boolean

        val resolvedConsentState: ClipboardConsentState
        val resolvedClipboardEnabled: Boolean
        val resolvedMigrationPending: Boolean

        // Worked cases: consent missing with the boolean true gives NOT_REQUESTED, disabled,
        // migration pending. Consent GRANTED with the boolean false gives GRANTED but disabled.
        // GRANTED with no boolean gives GRANTED and enabled. An unparseable consent string counts
        // as null, assuming `fromString` returns null for it.
        when (decodedConsentState) {
            // Explicit values from storage or previous decode are honored as-is
            ClipboardConsentState.NOT_REQUESTED -> {
                resolvedConsentState = ClipboardConsentState.NOT_REQUESTED
                resolvedClipboardEnabled = false
                resolvedMigrationPending = false
            }
            ClipboardConsentState.GRANTED -> {
                resolvedConsentState = ClipboardConsentState.GRANTED
                resolvedClipboardEnabled = legacyEnabled ?: true
                resolvedMigrationPending = false
            }
            ClipboardConsentState.DECLINED_OR_DISABLED -> {
                resolvedConsentState = ClipboardConsentState.DECLINED_OR_DISABLED
                resolvedClipboardEnabled = false
                resolvedMigrationPending = false
            }

            // Missing or corrupt consent state: evaluate default
            null -> {
                when (legacyEnabled) {
                    true -> {
                        // Legacy enabled with corrupt/missing consent → migrate
                        resolvedConsentState = ClipboardConsentState.NOT_REQUESTED
                        resolvedClipboardEnabled = false
                        resolvedMigrationPending = true
                    }
                    false -> {
                        resolvedConsentState = ClipboardConsentState.DECLINED_OR_DISABLED
                        resolvedClipboardEnabled = false
                        resolvedMigrationPending = false
                    }
                    null -> {
                        resolvedConsentState = ClipboardConsentState.NOT_REQUESTED
                        resolvedClipboardEnabled = false
                        resolvedMigrationPending = false
                    }
                }
            }
        }

        val rawPrimaryLayout = prefs[KEY_PRIMARY_LAYOUT] as? String
        val storedLayout = PrimaryKeyboardLayout.fromStringOrNull(rawPrimaryLayout)
        // The schema marker is accepted as any `Number`, and only its presence matters.
        val hasLayoutDefaultSchema =
            (prefs[KEY_LAYOUT_DEFAULT_SCHEMA] as? Number)?.toInt() != null
        // Worked cases: prefs hold other keys but no layout and no marker, which gives
        // IPTV_CONNECT. Prefs are empty and no legacy files exist, which gives the device default.
        // A layout string is present but unrecognised, which gives the device default, because
        // `rawPrimaryLayout` is non-null and the migration branch is skipped.
        val resolvedLayout = when {
            storedLayout != null -> storedLayout
            rawPrimaryLayout == null &&
                !hasLayoutDefaultSchema &&
                (prefs.isNotEmpty() || legacyDataDetected) -> {
                // Compatibility-migrate legacy installs once to IPTV_CONNECT.
                // hasLegacyInstallationData() covers upgrade-by-reinstall where
                // prefs is empty but secure storage files remain.
                PrimaryKeyboardLayout.IPTV_CONNECT
            }
            else -> DeviceFormFactorClassifier.defaultPrimaryLayoutFor(detectedDeviceCategory)
        }

        val rawTheme = prefs[KEY_THEME] as? String
        val storedTheme = TiviKeysThemeId.fromStringOrNull(rawTheme)
        val hasThemeDefaultSchema =
            (prefs[KEY_THEME_DEFAULT_SCHEMA] as? Number)?.toInt() != null
        // This follows the same rules as the layout. A legacy install with no theme key and no
        // marker gets CONNECT_TEAL, while an unrecognised stored name falls back to CARBON.
        val resolvedTheme = when {
            storedTheme != null -> storedTheme
            rawTheme == null &&
                !hasThemeDefaultSchema &&
                (prefs.isNotEmpty() || legacyDataDetected) -> {
                // Compatibility-migrate legacy installs once to the connect theme.
                TiviKeysThemeId.CONNECT_TEAL
            }
            else -> TiviKeysThemeId.CARBON
        }

        // The numeric fields accept any stored `Number` type and convert it, so an Int written for
        // a float field still decodes. The diagnostics flag falls back to a literal false rather
        // than to `defaults`, and the assembled value goes through `sanitized()` before it is
        // emitted.
        return TiviKeysSettings(
            primaryLayout = resolvedLayout,
            standardShowNumberRow = prefs[KEY_STANDARD_SHOW_NUMBER_ROW] as? Boolean
                ?: defaults.standardShowNumberRow,
            themeId = resolvedTheme,
            keyboardScale = (prefs[KEY_SCALE] as? Number)?.toFloat() ?: defaults.keyboardScale,
            keyTextScale = (prefs[KEY_TEXT_SCALE] as? Number)?.toFloat() ?: defaults.keyTextScale,
            focusStyle = FocusIndicatorStyle.fromString(prefs[KEY_FOCUS_STYLE] as? String),
            keySpacingDp = (prefs[KEY_SPACING] as? Number)?.toFloat() ?: defaults.keySpacingDp,
            keypressSoundEnabled = prefs[KEY_SOUND] as? Boolean ?: defaults.keypressSoundEnabled,
            animationsEnabled = prefs[KEY_ANIMATIONS] as? Boolean ?: defaults.animationsEnabled,
            circularHorizontalNav = prefs[KEY_CIRCULAR_H] as? Boolean ?: defaults.circularHorizontalNav,
            circularVerticalNav = prefs[KEY_CIRCULAR_V] as? Boolean ?: defaults.circularVerticalNav,
            longPressThresholdMs = (prefs[KEY_LONG_PRESS_MS] as? Number)?.toLong() ?: defaults.longPressThresholdMs,
            defaultUppercase = prefs[KEY_DEFAULT_UPPER] as? Boolean ?: defaults.defaultUppercase,
            clipboardConsentState = resolvedConsentState,
            clipboardHistoryEnabled = resolvedClipboardEnabled,
            legacyClipboardConsentMigrationPending = resolvedMigrationPending,
            clipboardMaxEntries = (prefs[KEY_CLIPBOARD_MAX] as? Number)?.toInt() ?: defaults.clipboardMaxEntries,
            clipboardExpirationHours = (prefs[KEY_CLIPBOARD_EXPIRE_HOURS] as? Number)?.toInt() ?: defaults.clipboardExpirationHours,
            macUppercase = prefs[KEY_MAC_UPPER] as? Boolean ?: defaults.macUppercase,
            macPrefixes = decodeStringList(prefs[KEY_MAC_PREFIXES] as? String, defaults.macPrefixes),
            emailDomainShortcuts = decodeStringList(prefs[KEY_EMAIL_DOMAINS] as? String, defaults.emailDomainShortcuts),
            returnToConnectAfterEmoticon = prefs[KEY_RETURN_AFTER_FACE] as? Boolean ?: defaults.returnToConnectAfterEmoticon,
            editorDiagnosticsEnabled = prefs[KEY_EDITOR_DIAGNOSTICS] as? Boolean ?: false
        ).sanitized()
    }

    // Both string-list settings are stored as one string in `LocalRecordCodec` format.
    private fun encodeStringList(list: List<String>): String = LocalRecordCodec.encodeStringList(list)

    // Only a missing or non-string value uses the fallback. A present string is always handed to
    // the codec.
    private fun decodeStringList(raw: String?, fallback: List<String>): List<String> =
        raw?.let { LocalRecordCodec.decodeStringList(it) } ?: fallback
}
