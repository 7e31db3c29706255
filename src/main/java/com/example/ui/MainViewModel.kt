/*
 * Exposes stored settings, clipboard history, QuickText snippets and editor diagnostics to the UI
 * as StateFlows, and turns UI actions into repository calls launched in viewModelScope. Most
 * mutating actions await a StorageOperationResult and report the outcome through the single
 * uiNotice slot, which the UI reads and empties with clearNotice. Construction starts both
 * repositories loading and keeps the diagnostics switch following the stored preference. Benchmark
 * mode is a small state machine: startBenchmark attaches a listener to BenchmarkInstrumentation
 * that counts presses into the benchmark flow, checkBenchmarkInput completes the run on an exact
 * text match, and stopBenchmark or onCleared detach the listener.
 */
package com.example.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ClipboardEntry
import com.example.data.ClipboardRepository
import com.example.data.PrimaryKeyboardLayout
import com.example.data.QuickTextCategory
import com.example.data.QuickTextRepository
import com.example.data.QuickTextSnippet
import com.example.data.SettingsRepository
import com.example.data.StorageLoadState
import com.example.data.StorageOperationResult
import com.example.data.TiviKeysSettings
import com.example.ime.core.BenchmarkInstrumentation
import com.example.ime.core.EditorDiagnosticSnapshot
import com.example.ime.core.EditorMetadataDiagnostics
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so refreshImeStatus can reach the Application through getApplication()
 * without holding an Activity.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * All three repositories are obtained through getInstance with the application context.
     */
    private val settingsRepository = SettingsRepository.getInstance(application)
    private val clipboardRepository = ClipboardRepository.getInstance(application)
    private val quickTextRepository = QuickTextRepository.getInstance(application)

    /**
     * WhileSubscribed(5000) keeps the upstream collection alive for 5 s after the last subscriber
     * leaves, so brief gaps such as a configuration change do not restart it; until the first
     * stored value arrives, subscribers see a default TiviKeysSettings().
     */
    val settings: StateFlow<TiviKeysSettings> = settingsRepository.settingsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), TiviKeysSettings())

    /**
     * These flows are the repositories' own StateFlows passed through unchanged, so their values
     * and lifetime belong to the repositories rather than to this view model.
     */
    val clipboardEntries: StateFlow<List<ClipboardEntry>> = clipboardRepository.entries
    val encryptionHealthy: StateFlow<Boolean> = clipboardRepository.encryptionHealthy
    val clipboardLoadState: StateFlow<StorageLoadState> = clipboardRepository.loadState
    val clipboardErrorMessage: StateFlow<String?> = clipboardRepository.lastErrorMessage
    val snippets: StateFlow<List<QuickTextSnippet>> = quickTextRepository.snippets
    val quickTextCategories: StateFlow<List<QuickTextCategory>> = quickTextRepository.categories
    val quickTextLoadState: StateFlow<StorageLoadState> = quickTextRepository.loadState
    val quickTextErrorMessage: StateFlow<String?> = quickTextRepository.lastErrorMessage
    /**
     * Read from a global diagnostics object; null while no snapshot has been captured.
     */
    val latestDiagnosticSnapshot: StateFlow<EditorDiagnosticSnapshot?> = EditorMetadataDiagnostics.latestSnapshot

    init {
        // Loading is only started here, not awaited; the load-state and error flows above report
        // its progress and failures.
        clipboardRepository.ensureInitializedAsync()
        quickTextRepository.ensureInitializedAsync()

        // Keep the runtime diagnostics state in sync with the stored preference
        viewModelScope.launch {
            // Collects the raw settingsFlow rather than the stateIn flow, so this sync runs for
            // the whole life of viewModelScope even when no UI is subscribed to settings.
            settingsRepository.settingsFlow.collectLatest { latest ->
                EditorMetadataDiagnostics.setEnabled(latest.editorDiagnosticsEnabled)
            }
        }
    }

    /**
     * Queried once at construction; it changes only when refreshImeStatus is called.
     */
    private val _imeStatus = MutableStateFlow(ImeStatusHelper.queryStatus(application))
    val imeStatus: StateFlow<ImeStatus> = _imeStatus.asStateFlow()

    /**
     * A single notice slot: a new message replaces any unread one, and null means nothing to show.
     * Because StateFlow skips equal values, posting the same text again before clearNotice does
     * not emit a second time.
     */
    private val _uiNotice = MutableStateFlow<String?>(null)
    val uiNotice: StateFlow<String?> = _uiNotice.asStateFlow()

    /**
     * Starts as a default, idle session; only the benchmark methods below and the listener write
     * to it.
     */
    private val _benchmark = MutableStateFlow(BenchmarkSessionState())
    val benchmark: StateFlow<BenchmarkSessionState> = _benchmark.asStateFlow()

    /**
     * Events are counted only while a run is active, so presses that arrive after completion or
     * stop leave the counters untouched.
     */
    private val benchmarkListener = object : BenchmarkInstrumentation.Listener {
        override fun onDirectionalMove() {
            val current = _benchmark.value
            if (current.isRunning && !current.isCompleted) {
                // Each directional move adds one, for example 3 becomes 4.
                _benchmark.value = current.copy(directionalPresses = current.directionalPresses + 1)
            }
        }

        // Every activation counts as an OK press, and a correction also counts in corrections:
        // with okPresses 5 and corrections 1, a correction press gives 6 and 2.
        override fun onKeyActivated(isCorrection: Boolean) {
            val current = _benchmark.value
            if (current.isRunning && !current.isCompleted) {
                _benchmark.value = current.copy(
                    okPresses = current.okPresses + 1,
                    corrections = if (isCorrection) current.corrections + 1 else current.corrections
                )
            }
        }
    }

    /**
     * The IME status is refreshed immediately, then both stores are reloaded in order inside one
     * launched coroutine, for example after the user returns from system settings.
     */
    fun refreshImeStatus() {
        _imeStatus.value = ImeStatusHelper.queryStatus(getApplication())
        viewModelScope.launch {
            clipboardRepository.reloadAsync()
            quickTextRepository.reloadAsync()
        }
    }

    /**
     * Generic settings write: the transform receives the current settings and returns the new
     * ones. Success is silent; only a failure posts its userMessage.
     */
    fun updateSettings(transform: (TiviKeysSettings) -> TiviKeysSettings) {
        viewModelScope.launch {
            val result = settingsRepository.updateSettingsResult(transform)
            if (result is StorageOperationResult.Failure) {
                showNotice(result.userMessage)
            }
        }
    }

    /**
     * Thin wrapper over updateSettings, so a failed write shows a notice and a successful one
     * shows none.
     */
    fun setPrimaryLayout(layout: PrimaryKeyboardLayout) {
        updateSettings { it.copy(primaryLayout = layout) }
    }

    /**
     * Same silent-on-success behaviour as setPrimaryLayout.
     */
    fun setStandardShowNumberRow(enabled: Boolean) {
        updateSettings { it.copy(standardShowNumberRow = enabled) }
    }

    /**
     * Diagnostics are switched off at runtime before the reset is requested; a message supplied by
     * the repository takes precedence over the fallback text.
     */
    fun resetSettings() {
        viewModelScope.launch {
            // Turn diagnostics off before restoring defaults
            EditorMetadataDiagnostics.setEnabled(false)

            when (val result = settingsRepository.resetToDefaultsResult()) {
                is StorageOperationResult.Success -> showNotice(result.message ?: "Settings restored to defaults")
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    /**
     * The fallback notice depends on the requested value; disabling reports that saved entries are
     * kept.
     */
    fun setClipboardConsent(granted: Boolean) {
        viewModelScope.launch {
            when (val result = settingsRepository.setClipboardConsentResult(granted)) {
                is StorageOperationResult.Success -> showNotice(
                    result.message ?: if (granted) {
                        "Clipboard history enabled (local encrypted storage)"
                    } else {
                        "Clipboard history disabled \u2014 existing saved entries preserved"
                    }
                )
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    /**
     * Toggles editor metadata diagnostics. Enabling only takes effect when diagnostics
     * are available in this build; the effective value is stored in the settings.
     */
    fun setEditorDiagnosticsEnabled(enabled: Boolean) {
        // Enabling needs both the request and build availability: enabled = true in a build
        // without diagnostics yields false, and that false is what gets applied and stored.
        val safeToggle = enabled && EditorMetadataDiagnostics.isAvailableInBuild()
        // Applied at runtime before the write below completes.
        EditorMetadataDiagnostics.setEnabled(safeToggle)

        viewModelScope.launch {
            // The notice wording follows the effective value, not the requested one.
            when (val result = settingsRepository.updateSettingsResult { it.copy(editorDiagnosticsEnabled = safeToggle) }) {
                is StorageOperationResult.Success -> showNotice(if (safeToggle) "Editor metadata diagnostics enabled (in-memory only)" else "Editor metadata diagnostics disabled and cleared")
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    /**
     * Clearing is synchronous and the notice is posted unconditionally.
     */
    fun clearDiagnosticSnapshot() {
        EditorMetadataDiagnostics.clear()
        showNotice("Diagnostic snapshot cleared")
    }

    // ------------------------------------------------------------------------
    // Clipboard CRUD
    // ------------------------------------------------------------------------

    fun togglePinClipboard(id: String) {
        // Success is announced only when the repository supplies a message; failures always post
        // their userMessage.
        viewModelScope.launch {
            when (val result = clipboardRepository.togglePinAsync(id)) {
                is StorageOperationResult.Success -> result.message?.let { showNotice(it) }
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    /**
     * Same reporting pattern as togglePinClipboard.
     */
    fun deleteClipboardEntry(id: String) {
        viewModelScope.launch {
            when (val result = clipboardRepository.deleteEntryAsync(id)) {
                is StorageOperationResult.Success -> result.message?.let { showNotice(it) }
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    /**
     * Pinned entries are left to the repository call; the fallback text is shown only when it
     * returns no message.
     */
    fun clearUnpinnedClipboard() {
        viewModelScope.launch {
            when (val result = clipboardRepository.clearUnpinnedAsync()) {
                is StorageOperationResult.Success -> showNotice(result.message ?: "Cleared unpinned clipboard entries")
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    /**
     * Removes pinned and unpinned history alike, by the call and its fallback notice.
     */
    fun clearAllClipboard() {
        viewModelScope.launch {
            when (val result = clipboardRepository.clearAllAsync()) {
                is StorageOperationResult.Success -> showNotice(result.message ?: "All clipboard history deleted")
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    /**
     * The true argument is passed through unchanged to the repository.
     */
    fun resetCorruptedClipboardStorage() {
        viewModelScope.launch {
            when (val result = clipboardRepository.resetCorruptedStorageAsync(true)) {
                is StorageOperationResult.Success -> showNotice(result.message ?: "Clipboard storage was reset")
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    // ------------------------------------------------------------------------
    // QuickText CRUD & Categories
    // ------------------------------------------------------------------------

    fun createSnippet(title: String, content: String, categoryId: String = "gen", isPinned: Boolean = false, onResult: (Boolean) -> Unit = {}) {
        // Unless overridden, a new snippet goes to category "gen" unpinned. The notice is posted
        // before onResult, which is called exactly once with the success flag; the fallback text
        // uses the title returned in result.value.
        viewModelScope.launch {
            when (val result = quickTextRepository.createSnippetAsync(title, content, categoryId, isPinned)) {
                is StorageOperationResult.Success -> {
                    showNotice(result.message ?: "Created QuickText snippet \"${result.value.title}\"")
                    onResult(true)
                }
                is StorageOperationResult.Failure -> {
                    showNotice(result.userMessage)
                    onResult(false)
                }
            }
        }
    }

    /**
     * A null categoryId or isPinned is passed to the repository as null; title and content are
     * always supplied.
     */
    fun updateSnippet(id: String, title: String, content: String, categoryId: String? = null, isPinned: Boolean? = null, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            when (val result = quickTextRepository.updateSnippetAsync(id, title, content, categoryId, isPinned)) {
                is StorageOperationResult.Success -> {
                    showNotice(result.message ?: "Updated QuickText snippet")
                    onResult(true)
                }
                is StorageOperationResult.Failure -> {
                    showNotice(result.userMessage)
                    onResult(false)
                }
            }
        }
    }

    /**
     * Like the clipboard pin toggle, success is shown only when the repository returns a message.
     */
    fun togglePinSnippet(id: String) {
        viewModelScope.launch {
            when (val result = quickTextRepository.togglePinSnippetAsync(id)) {
                is StorageOperationResult.Success -> result.message?.let { showNotice(it) }
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    /**
     * The copy's identity is decided by the repository; this method only reports the result.
     */
    fun duplicateSnippet(id: String) {
        viewModelScope.launch {
            when (val result = quickTextRepository.duplicateSnippetAsync(id)) {
                is StorageOperationResult.Success -> showNotice(result.message ?: "Duplicated QuickText snippet")
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    /**
     * The repository performs the import; the fallback notice names the example set.
     */
    fun importQuickTextExamples() {
        viewModelScope.launch {
            when (val result = quickTextRepository.importExampleSnippetsAsync()) {
                is StorageOperationResult.Success -> showNotice(result.message ?: "Added optional IPTV example snippets")
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    /**
     * The fallback notice quotes the category name returned by the repository, which may differ
     * from the name passed in.
     */
    fun createQuickTextCategory(name: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            when (val result = quickTextRepository.createCategoryAsync(name)) {
                is StorageOperationResult.Success -> {
                    showNotice(result.message ?: "Created category \"${result.value.name}\"")
                    onResult(true)
                }
                is StorageOperationResult.Failure -> {
                    showNotice(result.userMessage)
                    onResult(false)
                }
            }
        }
    }

    /**
     * onResult follows the same contract as createSnippet: once, after the notice.
     */
    fun renameQuickTextCategory(id: String, newName: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            when (val result = quickTextRepository.renameCategoryAsync(id, newName)) {
                is StorageOperationResult.Success -> {
                    showNotice(result.message ?: "Renamed category")
                    onResult(true)
                }
                is StorageOperationResult.Failure -> {
                    showNotice(result.userMessage)
                    onResult(false)
                }
            }
        }
    }

    /**
     * Snippets of the deleted category go to reassignToCategoryId, "gen" unless the caller chooses
     * otherwise.
     */
    fun deleteQuickTextCategory(id: String, reassignToCategoryId: String = "gen") {
        viewModelScope.launch {
            when (val result = quickTextRepository.deleteCategoryAsync(id, reassignToCategoryId)) {
                is StorageOperationResult.Success -> showNotice(result.message ?: "Category deleted")
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    /**
     * Returns the snippets whose content is identical to [content].
     */
    fun findDuplicateSnippetsForContent(content: String): List<QuickTextSnippet> {
        // Synchronous, with no coroutine, so the answer reflects the repository's state at the
        // moment of the call.
        return quickTextRepository.findSnippetsWithIdenticalContent(content)
    }

    fun deleteSnippet(id: String) {
        viewModelScope.launch {
            when (val result = quickTextRepository.deleteSnippetAsync(id)) {
                is StorageOperationResult.Success -> showNotice(result.message ?: "Deleted QuickText snippet")
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    /**
     * Reordering is silent on success; the meaning of delta's sign and size is defined by the
     * repository.
     */
    fun moveSnippet(id: String, delta: Int) {
        viewModelScope.launch {
            val result = quickTextRepository.moveSnippetAsync(id, delta)
            if (result is StorageOperationResult.Failure) {
                showNotice(result.userMessage)
            }
        }
    }

    /**
     * Mirrors resetCorruptedClipboardStorage for the QuickText store.
     */
    fun resetCorruptedQuickTextStorage() {
        viewModelScope.launch {
            when (val result = quickTextRepository.resetCorruptedStorageAsync(true)) {
                is StorageOperationResult.Success -> showNotice(result.message ?: "QuickText storage was reset")
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    // ------------------------------------------------------------------------
    // Settings Modifiers
    // ------------------------------------------------------------------------

    fun addMacPrefix(raw: String): Boolean {
        // Returns false at once when the input cannot be normalized. true means the prefix was
        // accepted for saving; whether the write succeeded is reported later through the notice.
        val normalized = TiviKeysSettings.normalizeMacPrefix(raw) ?: return false
        viewModelScope.launch {
            val result = settingsRepository.updateSettingsResult { current ->
                current.copy(macPrefixes = (current.macPrefixes + normalized).distinct())
            }
            when (result) {
                is StorageOperationResult.Success -> showNotice("Added MAC prefix $normalized")
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
        return true
    }

    /**
     * Removes every entry exactly equal to prefix; a value with different formatting is not
     * matched.
     */
    fun removeMacPrefix(prefix: String) {
        updateSettings { current ->
            current.copy(macPrefixes = current.macPrefixes.filterNot { it == prefix })
        }
    }

    fun resetMacPrefixes() {
        viewModelScope.launch {
            // Replaces the whole list with the defaults, discarding any added prefixes.
            when (val result = settingsRepository.updateSettingsResult { current -> current.copy(macPrefixes = TiviKeysSettings.DEFAULT_MAC_PREFIXES) }) {
                is StorageOperationResult.Success -> showNotice("Restored default MAC prefixes")
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
    }

    fun addEmailDomain(raw: String): Boolean {
        // Only outer whitespace is trimmed; a missing "@" is added, so "tv.example" becomes
        // "@tv.example".
        var trimmed = raw.trim()
        if (!trimmed.startsWith("@")) {
            trimmed = "@$trimmed"
        }
        // Validated after the "@" is added: "a.b" becomes "@a.b" (length 4) and passes, while "ab"
        // becomes "@ab" and fails both the length and the dot check. Only the space character is
        // rejected, not tabs.
        if (trimmed.length < 4 || ' ' in trimmed || '.' !in trimmed) {
            return false
        }

        viewModelScope.launch {
            val result = settingsRepository.updateSettingsResult { current ->
                current.copy(emailDomainShortcuts = (current.emailDomainShortcuts + trimmed).distinct())
            }
            when (result) {
                is StorageOperationResult.Success -> showNotice("Added email shortcut $trimmed")
                is StorageOperationResult.Failure -> showNotice(result.userMessage)
            }
        }
        // true means queued for saving, not saved.
        return true
    }

    /**
     * Exact string match, so the stored form, with its "@", must be passed.
     */
    fun removeEmailDomain(domain: String) {
        updateSettings { current ->
            current.copy(emailDomainShortcuts = current.emailDomainShortcuts.filterNot { it == domain })
        }
    }

    // ------------------------------------------------------------------------
    // Benchmark mode
    // ------------------------------------------------------------------------

    fun startBenchmark(targetIndex: Int = _benchmark.value.targetIndex) {
        // Clamps the index, for example -3 becomes 0 and any index past the end becomes the last
        // one; BENCHMARK_STRINGS must be non-empty, or coerceIn throws because its range would be
        // 0..-1. The default repeats the previous target.
        val safeIndex = targetIndex.coerceIn(0, BenchmarkSessionState.BENCHMARK_STRINGS.lastIndex)
        // The listener is attached before the new state is published; the fresh
        // BenchmarkSessionState drops the previous run's counters and completion.
        BenchmarkInstrumentation.attach(benchmarkListener)
        _benchmark.value = BenchmarkSessionState(
            isRunning = true,
            targetIndex = safeIndex,
            targetString = BenchmarkSessionState.BENCHMARK_STRINGS[safeIndex],
            startedAtMs = SystemClock.elapsedRealtime()
        )
    }

    /**
     * Called with the editor text; anything other than an exact, case-sensitive match with the
     * target is ignored.
     */
    fun checkBenchmarkInput(currentText: String) {
        val current = _benchmark.value
        if (!current.isRunning || current.isCompleted) return
        if (currentText == current.targetString) {
            // The 1 ms floor keeps completedElapsedMs above zero when start and finish fall within the
            // same millisecond.
            val elapsed = (SystemClock.elapsedRealtime() - current.startedAtMs).coerceAtLeast(1L)
            // Detached before the state is marked completed; the listener's own check also ignores
            // events once isCompleted is set.
            BenchmarkInstrumentation.attach(null)
            _benchmark.value = current.copy(
                isRunning = false,
                isCompleted = true,
                completedElapsedMs = elapsed
            )
        }
    }

    /**
     * Keeps the counters and any completion data, so a stopped run's figures stay visible.
     */
    fun stopBenchmark() {
        BenchmarkInstrumentation.attach(null)
        _benchmark.value = _benchmark.value.copy(
            isRunning = false
        )
    }

    /**
     * Public so the UI can post its own messages through the same slot.
     */
    fun showNotice(message: String) {
        _uiNotice.value = message
    }

    fun clearNotice() {
        _uiNotice.value = null
    }

    /**
     * Detaches the listener so the instrumentation stops calling into a cleared view model.
     */
    override fun onCleared() {
        BenchmarkInstrumentation.attach(null)
        super.onCleared()
    }
}
