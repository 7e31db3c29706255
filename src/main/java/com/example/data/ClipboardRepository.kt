/*
 * Keeps a clipboard history list in memory and persists it as one encrypted, serialized blob
 * through SecureStorage. Every mutation builds a proposed list, serializes it, writes it
 * atomically, and only after the write succeeds publishes the list to the entries flow. The load
 * state gates all writes: nothing is saved until a load reaches READY, and an unreadable file
 * leaves the repository in RECOVERY_REQUIRED until an explicit reset. Synchronous methods hold
 * stateLock for the whole read-modify-commit step, while the Async variants switch to ioDispatcher
 * and take mutationMutex before that same lock. Companion helpers read sensitivity, timestamp and
 * text from platform ClipData and provide a lazily created shared instance.
 */
package com.example.data

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.os.Build
import com.example.ime.core.ClipboardPayloadCandidate
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Repository managing clipboard history & pinned entries reactively.
 *
 * Persists to encrypted secure storage (Keystore) without plaintext fallback.
 * All mutations validate durable commit before updating in-memory state.
 */
class ClipboardRepository(
    private val storage: SecureStorage,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val loadImmediately: Boolean = true,
    private val maxPinnedEntries: Int = StorageLimits.MAX_PINNED_CLIPBOARD_ENTRIES,
    private val maxTotalSerializedBytes: Int = StorageLimits.MAX_CLIPBOARD_TOTAL_SERIALIZED_BYTES,
    private val serializer: (List<ClipboardEntry>) -> String = ::defaultSerialize
) {

    // Used only by ensureInitializedAsync; the SupervisorJob keeps one failed launch from
    // cancelling the scope for later launches.
    private val repoScope = CoroutineScope(SupervisorJob() + ioDispatcher)
    // Monitor held by every mutation, load and reset, so reading _entries, building the next list
    // and committing it happen as one step with respect to other threads.
    private val stateLock = Any()
    // Taken only by the suspending variants, always before stateLock; no path holds stateLock
    // while waiting for this mutex, so the two locks cannot deadlock.
    private val mutationMutex = Mutex()

    // Replaced as a whole list, never changed in place; it is set only by a successful commit, a
    // load, clearAll or a reset, so it mirrors what was last read or written.
    private val _entries = MutableStateFlow<List<ClipboardEntry>>(emptyList())
    val entries: StateFlow<List<ClipboardEntry>> = _entries.asStateFlow()

    /** Tracks whether on-device encryption is reliably available for this repository. */
    private val _encryptionHealthy = MutableStateFlow(true)
    // Set false whenever storage reports encryption as unavailable, and back to true on a
    // successful commit or a clean load.
    val encryptionHealthy: StateFlow<Boolean> = _encryptionHealthy.asStateFlow()

    // Starts in LOADING, where checkWritableState rejects every write with NOT_INITIALIZED until a
    // load moves it to another state.
    private val _loadState = MutableStateFlow(StorageLoadState.LOADING)
    val loadState: StateFlow<StorageLoadState> = _loadState.asStateFlow()

    // Holds the user message of the last failed write or load; cleared by each successful commit,
    // clean load, clearAll or reset.
    private val _lastErrorMessage = MutableStateFlow<String?>(null)
    val lastErrorMessage: StateFlow<String?> = _lastErrorMessage.asStateFlow()

    // With loadImmediately the decrypt and parse run on the constructing thread; otherwise the
    // load is queued on repoScope and writes fail with NOT_INITIALIZED until it finishes.
    init {
        if (loadImmediately) {
            loadFromStorageInternal()
        } else {
            ensureInitializedAsync()
        }
    }

    /**
     * Loads the stored history in the background on the repository scope
     * if it has not been loaded yet.
     */
    fun ensureInitializedAsync() {
        // Unlocked fast path; the same check is repeated under both locks because another launch,
        // reload or reset may have left LOADING in the meantime.
        if (_loadState.value != StorageLoadState.LOADING) return
        repoScope.launch {
            mutationMutex.withLock {
                synchronized(stateLock) {
                    // return@withLock leaves both the synchronized block and the mutex lambda, so
                    // a load that has already happened is not repeated.
                    if (_loadState.value != StorageLoadState.LOADING) return@withLock
                    loadFromStorageInternal()
                }
            }
        }
    }

    // Blocks the calling thread on the read and decrypt; it takes only stateLock, so it may run
    // between two queued Async mutations.
    fun reload() {
        synchronized(stateLock) {
            loadFromStorageInternal()
        }
    }

    // Returns the state the load reached, read while still holding the lock so a concurrent change
    // cannot be reported instead.
    suspend fun reloadAsync(): StorageLoadState = withContext(ioDispatcher) {
        mutationMutex.withLock {
            synchronized(stateLock) {
                loadFromStorageInternal()
                _loadState.value
            }
        }
    }

    /**
     * Boolean form of [recordObservedTextResult]: returns whether the capture succeeded.
     */
    fun recordObservedText(
        rawText: String?,
        isSensitiveClip: Boolean,
        isPasswordContext: Boolean,
        historyEnabled: Boolean,
        maxEntries: Int = StorageLimits.DEFAULT_UNPINNED_CLIPBOARD_CAPACITY,
        expirationHours: Int = 24
    ): Boolean {
        // Drops the failure reason and message; callers needing them use recordObservedTextResult.
        return recordObservedTextResult(
            rawText = rawText,
            isSensitiveClip = isSensitiveClip,
            isPasswordContext = isPasswordContext,
            historyEnabled = historyEnabled,
            maxEntries = maxEntries,
            expirationHours = expirationHours
        ).isSuccess
    }

    // preCommitAuthorizer is checked at the start and again just before the write, so a privacy
    // change during serialization still cancels the capture.
    suspend fun recordObservedTextAsync(
        rawText: String?,
        isSensitiveClip: Boolean,
        isPasswordContext: Boolean,
        historyEnabled: Boolean,
        maxEntries: Int = StorageLimits.DEFAULT_UNPINNED_CLIPBOARD_CAPACITY,
        expirationHours: Int = 24,
        preCommitAuthorizer: () -> Boolean = { true }
    ): StorageOperationResult<ClipboardEntry> = withContext(ioDispatcher) {
        // The mutex keeps concurrent captures in call order relative to other Async mutations; the
        // inner call then takes stateLock itself.
        mutationMutex.withLock {
            recordObservedTextResult(
                rawText = rawText,
                isSensitiveClip = isSensitiveClip,
                isPasswordContext = isPasswordContext,
                historyEnabled = historyEnabled,
                maxEntries = maxEntries,
                expirationHours = expirationHours,
                preCommitAuthorizer = preCommitAuthorizer
            )
        }
    }

    /**
     * Non-destructive recording/update:
     * - if identical content exists, updates its timestamp and preserves pin state
     * - if new, merges into bounded active history preserving pinned entries
     * - if history full of pinned items, returns explicit error without dropping quietly
     *
     * All committed mutations are atomic and propagate storage failures.
     */
    fun recordObservedTextResult(
        rawText: String?,
        isSensitiveClip: Boolean,
        isPasswordContext: Boolean,
        historyEnabled: Boolean,
        maxEntries: Int = StorageLimits.DEFAULT_UNPINNED_CLIPBOARD_CAPACITY,
        expirationHours: Int = 24,
        preCommitAuthorizer: () -> Boolean = { true }
    ): StorageOperationResult<ClipboardEntry> {
        // Checks run in a fixed order: privacy, then empty text, then length, then load state; so
        // a blocked context reports PRIVACY_BLOCKED even for empty or oversized text.
        return synchronized(stateLock) {
            // The authorizer is invoked only when the three flags allow capture, because the ||
            // chain stops at the first true.
            if (!historyEnabled || isSensitiveClip || isPasswordContext || !preCommitAuthorizer()) {
                return@synchronized StorageOperationResult.Failure(
                    reason = StorageFailureReason.PRIVACY_BLOCKED,
                    userMessage = "Clipboard capture is not authorized in this context."
                )
            }
            if (rawText.isNullOrEmpty()) {
                return@synchronized StorageOperationResult.Failure(
                    reason = StorageFailureReason.VALIDATION_ERROR,
                    userMessage = "Clipboard entry is empty."
                )
            }
            // Length counts UTF-16 chars, not bytes; the total byte limit is enforced later by
            // fitWithinStorageByteCeiling.
            if (rawText.length > MAX_ENTRY_LENGTH) {
                return@synchronized StorageOperationResult.Failure(
                    reason = StorageFailureReason.SIZE_LIMIT_EXCEEDED,
                    userMessage = "Clipboard entry exceeds the supported size limit."
                )
            }
            val state = checkWritableState()
            if (state != null) return@synchronized state

            val now = clock()
            // Expiry is applied to the copy that gets committed, so a successful capture also
            // drops expired unpinned entries from storage.
            val current = pruneExpiredCopy(
                source = _entries.value,
                expirationHours = expirationHours,
                nowMs = now
            ).toMutableList()

            // Out-of-range capacities are clamped: 0 becomes 1 and 500 becomes 200.
            val normalizedMax = maxEntries.coerceIn(1, 200)

            // Exact, case-sensitive match on content; only the first match is promoted, and any
            // later duplicates stay where they are.
            val existingIndex = current.indexOfFirst { it.content == rawText }

            val promoted: ClipboardEntry = if (existingIndex >= 0) {
                val old = current[existingIndex]
                // A pinned match keeps its list position; only its timestamp changes.
                if (old.isPinned) {
                    // Pinned identical content: update timestamp & keep pinned; do not evict others
                    val updated = old.copy(lastUsedAtMs = now)
                    current[existingIndex] = updated
                    updated
                } else {
                    // Unpinned item: promote to front with updated timestamp
                    current.removeAt(existingIndex)
                    val promotedEntry = old.copy(lastUsedAtMs = now)
                    current.add(0, promotedEntry)
                    promotedEntry
                }
            } else {
                // Pinned entries use up capacity first, for example normalizedMax 10 with 10
                // pinned leaves 0 slots and fails; 12 pinned also gives 0 through coerceAtLeast,
                // since the pin limit is checked separately.
                val pinnedCount = current.count { it.isPinned }
                val remainingUnpinnedSlots = (normalizedMax - pinnedCount).coerceAtLeast(0)
                if (remainingUnpinnedSlots == 0) {
                    // All slots occupied by pinned entries — cannot add new entry without
                    // silently evicting user data. Surface explicit error.
                    return@synchronized StorageOperationResult.Failure(
                        reason = StorageFailureReason.CAPACITY_LIMIT_REACHED,
                        userMessage = "Clipboard history is full of pinned entries. Unpin or delete an entry to save more."
                    )
                }
                // A new entry gets a random UUID id, and both timestamps equal now; its type badge
                // comes from ClipboardTypeDetector.
                val entry = ClipboardEntry(
                    id = UUID.randomUUID().toString(),
                    content = rawText,
                    createdAtMs = now,
                    lastUsedAtMs = now,
                    isPinned = false,
                    textType = ClipboardTypeDetector.detect(rawText)
                )
                current.add(0, entry)
                entry
            }

            // The promoted entry carries lastUsedAtMs = now and sits at index 0, so it ranks first
            // among unpinned entries and survives the cap unless another entry has a later
            // timestamp.
            val capped = enforceCapacityPreservingPinned(current, normalizedMax)
            // The promoted id is protected here, so size eviction removes older unpinned entries
            // but never the one just captured.
            val boundedByteState = fitWithinStorageByteCeiling(
                proposedEntries = capped,
                protectedEntryId = promoted.id
            )
            when (boundedByteState) {
                is StorageOperationResult.Success -> {
                    val (boundedEntries, boundedSerialized) = boundedByteState.value
                    // This second check follows the possibly slow serialization loop, so the write
                    // is skipped if authorization has been withdrawn meanwhile.
                    if (!preCommitAuthorizer()) {
                        return@synchronized StorageOperationResult.Failure(
                            reason = StorageFailureReason.PRIVACY_BLOCKED,
                            userMessage = "Clipboard capture was cancelled due to a privacy state change."
                        )
                    }
                    // If the write fails, _entries keeps its earlier value, including any expired
                    // entries, and the failure goes back to the caller.
                    when (val commitResult = commitProposedState(boundedEntries, boundedSerialized)) {
                        is StorageOperationResult.Success -> StorageOperationResult.Success(promoted)
                        is StorageOperationResult.Failure -> commitResult
                    }
                }
                is StorageOperationResult.Failure -> boundedByteState
            }
        }
    }

    // Same as pruneExpiredResult but reports only success or failure.
    fun pruneExpired(expirationHours: Int): Boolean {
        return pruneExpiredResult(expirationHours).isSuccess
    }

    suspend fun pruneExpiredAsync(expirationHours: Int): StorageOperationResult<Int> =
        withContext(ioDispatcher) {
            mutationMutex.withLock {
                pruneExpiredResult(expirationHours)
            }
        }

    // A non-positive window means no expiry; it returns Success(0) before the load-state check, so
    // it succeeds even while LOADING.
    fun pruneExpiredResult(expirationHours: Int): StorageOperationResult<Int> {
        return synchronized(stateLock) {
            if (expirationHours <= 0) return@synchronized StorageOperationResult.Success(0)
            val state = checkWritableState()
            if (state != null) return@synchronized state

            // Time comes from the injected clock, so tests can control expiry.
            val now = clock()
            val current = _entries.value
            val pruned = pruneExpiredCopy(current, expirationHours, now)
            val removed = current.size - pruned.size
            // When nothing has expired, it writes nothing and returns Success(0).
            if (removed <= 0) return@synchronized StorageOperationResult.Success(0)

            val serialized = trySerialize(pruned) ?: return@synchronized StorageOperationResult.Failure(
                reason = StorageFailureReason.SERIALIZATION_FAILED,
                userMessage = "Could not prepare clipboard history for saving."
            )
            // On success the value is the number of entries removed.
            when (val commitResult = commitProposedState(pruned, serialized)) {
                is StorageOperationResult.Success -> StorageOperationResult.Success(removed)
                is StorageOperationResult.Failure -> commitResult
            }
        }
    }

    fun togglePin(entryId: String): Boolean {
        return togglePinResult(entryId).isSuccess
    }

    suspend fun togglePinAsync(entryId: String): StorageOperationResult<ClipboardEntry> =
        withContext(ioDispatcher) {
            mutationMutex.withLock {
                togglePinResult(entryId)
            }
        }

    // Flips the pin flag of one entry and persists the whole list; order and lastUsedAtMs are left
    // unchanged.
    fun togglePinResult(entryId: String): StorageOperationResult<ClipboardEntry> {
        return synchronized(stateLock) {
            val state = checkWritableState()
            if (state != null) return@synchronized state

            val current = _entries.value
            val existing = current.firstOrNull { it.id == entryId }
                ?: return@synchronized StorageOperationResult.Failure(
                    reason = StorageFailureReason.NOT_FOUND,
                    userMessage = "Clipboard entry was not found."
                )

            val nextPinned = !existing.isPinned
            if (nextPinned) {
                val currentPinned = current.count { it.isPinned }
                // The limit applies only when pinning: with maxPinnedEntries 5 and 5 already
                // pinned, pinning a sixth fails, while unpinning always passes.
                if (currentPinned >= maxPinnedEntries) {
                    return@synchronized StorageOperationResult.Failure(
                        reason = StorageFailureReason.CAPACITY_LIMIT_REACHED,
                        userMessage = "Pinned clipboard limit reached ($maxPinnedEntries). Unpin or delete an existing pinned item first."
                    )
                }
            }

            val updated = existing.copy(isPinned = nextPinned)
            // map keeps every other entry in its place, so the toggled entry does not move.
            val newList = current.map { if (it.id == entryId) updated else it }

            // This path serializes directly and skips the byte-ceiling pass used by
            // recordObservedTextResult.
            val serialized = trySerialize(newList) ?: return@synchronized StorageOperationResult.Failure(
                reason = StorageFailureReason.SERIALIZATION_FAILED,
                userMessage = "Could not prepare clipboard update for saving."
            )

            when (val commitResult = commitProposedState(newList, serialized)) {
                is StorageOperationResult.Success -> StorageOperationResult.Success(
                    updated,
                    if (nextPinned) "Pinned clipboard entry" else "Unpinned clipboard entry"
                )
                is StorageOperationResult.Failure -> commitResult
            }
        }
    }

    fun updateEntryContent(entryId: String, newContent: String): Boolean {
        return updateEntryContentResult(entryId, newContent).isSuccess
    }

    suspend fun updateEntryContentAsync(
        entryId: String,
        newContent: String
    ): StorageOperationResult<ClipboardEntry> = withContext(ioDispatcher) {
        mutationMutex.withLock {
            updateEntryContentResult(entryId, newContent)
        }
    }

    // Replaces an entry's text in place, bumps its timestamp and recomputes its type; id,
    // createdAtMs, pin state and position are kept.
    fun updateEntryContentResult(
        entryId: String,
        newContent: String
    ): StorageOperationResult<ClipboardEntry> {
        return synchronized(stateLock) {
            // Empty text is rejected before the load-state check, so it fails with
            // VALIDATION_ERROR in any state.
            if (newContent.isEmpty()) {
                return@synchronized StorageOperationResult.Failure(
                    reason = StorageFailureReason.VALIDATION_ERROR,
                    userMessage = "Clipboard entry cannot be empty."
                )
            }
            val state = checkWritableState()
            if (state != null) return@synchronized state

            val current = _entries.value
            val existing = current.firstOrNull { it.id == entryId }
                ?: return@synchronized StorageOperationResult.Failure(
                    reason = StorageFailureReason.NOT_FOUND,
                    userMessage = "Clipboard entry was not found."
                )
            // The length cap blocks only edits that grow the text: if the cap were 100, an
            // existing 120-char entry could be edited to 110 chars but not to 130.
            if (newContent.length > MAX_ENTRY_LENGTH &&
                newContent.length > existing.content.length
            ) {
                return@synchronized StorageOperationResult.Failure(
                    reason = StorageFailureReason.SIZE_LIMIT_EXCEEDED,
                    userMessage = "Clipboard entry exceeds the supported size limit."
                )
            }

            val now = clock()
            val updated = existing.copy(
                content = newContent,
                lastUsedAtMs = now,
                textType = ClipboardTypeDetector.detect(newContent)
            )
            // The edited entry keeps its index even though its timestamp is now the newest.
            val newList = current.map { if (it.id == entryId) updated else it }
            val serialized = trySerialize(newList) ?: return@synchronized StorageOperationResult.Failure(
                reason = StorageFailureReason.SERIALIZATION_FAILED,
                userMessage = "Could not prepare clipboard edit for saving."
            )

            // The current size feeds the same "only when growing" rule; if the current list cannot
            // be serialized it counts as 0 bytes, so any proposal over the ceiling is rejected.
            val currentSize = trySerialize(current)?.let { StorageLimits.utf8ByteCount(it) } ?: 0
            val proposedSize = StorageLimits.utf8ByteCount(serialized)
            // Both conditions must hold: with a ceiling of 1000 and a current size of 1200, a
            // 1100-byte result is accepted because it shrinks, while 1300 is rejected.
            if (proposedSize > maxTotalSerializedBytes && proposedSize > currentSize) {
                return@synchronized StorageOperationResult.Failure(
                    reason = StorageFailureReason.SIZE_LIMIT_EXCEEDED,
                    userMessage = "Clipboard storage limit reached. Shorten or delete entries first."
                )
            }

            when (val commitResult = commitProposedState(newList, serialized)) {
                is StorageOperationResult.Success -> StorageOperationResult.Success(updated, "Saved clipboard edit")
                is StorageOperationResult.Failure -> commitResult
            }
        }
    }

    fun deleteEntry(entryId: String): Boolean {
        return deleteEntryResult(entryId).isSuccess
    }

    suspend fun deleteEntryAsync(entryId: String): StorageOperationResult<Unit> =
        withContext(ioDispatcher) {
            mutationMutex.withLock {
                deleteEntryResult(entryId)
            }
        }

    // Removes one entry by id and persists the rest; an unknown id gives NOT_FOUND without
    // writing.
    fun deleteEntryResult(entryId: String): StorageOperationResult<Unit> {
        return synchronized(stateLock) {
            val state = checkWritableState()
            if (state != null) return@synchronized state

            val current = _entries.value
            if (current.none { it.id == entryId }) {
                return@synchronized StorageOperationResult.Failure(
                    reason = StorageFailureReason.NOT_FOUND,
                    userMessage = "Clipboard entry was not found."
                )
            }

            // filterNot drops every entry carrying this id, not just the first.
            val newList = current.filterNot { it.id == entryId }
            val serialized = trySerialize(newList) ?: return@synchronized StorageOperationResult.Failure(
                reason = StorageFailureReason.SERIALIZATION_FAILED,
                userMessage = "Could not prepare clipboard deletion for saving."
            )
            when (val commitResult = commitProposedState(newList, serialized)) {
                is StorageOperationResult.Success -> StorageOperationResult.Success(Unit, "Deleted clipboard entry")
                is StorageOperationResult.Failure -> commitResult
            }
        }
    }

    fun clearUnpinned(): Boolean {
        return clearUnpinnedResult().isSuccess
    }

    suspend fun clearUnpinnedAsync(): StorageOperationResult<Int> = withContext(ioDispatcher) {
        mutationMutex.withLock {
            clearUnpinnedResult()
        }
    }

    // Keeps only pinned entries; the success value is how many unpinned entries were dropped.
    fun clearUnpinnedResult(): StorageOperationResult<Int> {
        return synchronized(stateLock) {
            val state = checkWritableState()
            if (state != null) return@synchronized state

            val current = _entries.value
            val pinned = current.filter { it.isPinned }
            // Even when removed is 0 the pinned list is still written, which re-commits the
            // current state.
            val removed = current.size - pinned.size
            val serialized = trySerialize(pinned) ?: return@synchronized StorageOperationResult.Failure(
                reason = StorageFailureReason.SERIALIZATION_FAILED,
                userMessage = "Could not prepare history cleanup for saving."
            )
            when (val commitResult = commitProposedState(pinned, serialized)) {
                is StorageOperationResult.Success -> StorageOperationResult.Success(
                    removed,
                    if (pinned.isNotEmpty()) {
                        "Cleared unpinned history (${pinned.size} pinned preserved)"
                    } else {
                        "Cleared unpinned history"
                    }
                )
                is StorageOperationResult.Failure -> commitResult
            }
        }
    }

    fun clearAll(): Boolean {
        return clearAllResult().isSuccess
    }

    suspend fun clearAllAsync(): StorageOperationResult<Unit> = withContext(ioDispatcher) {
        mutationMutex.withLock {
            clearAllResult()
        }
    }

    // Deletes the storage file instead of writing an empty list; memory is cleared only after the
    // delete succeeds, and the load state is left as it was.
    fun clearAllResult(): StorageOperationResult<Unit> {
        return synchronized(stateLock) {
            val state = checkWritableState()
            if (state != null) return@synchronized state

            when (val result = storage.deleteAtomic(STORAGE_FILE)) {
                is StorageOperationResult.Success -> {
                    _entries.value = emptyList()
                    _lastErrorMessage.value = null
                    StorageOperationResult.Success(Unit, "All clipboard history deleted")
                }
                is StorageOperationResult.Failure -> {
                    _lastErrorMessage.value = result.userMessage
                    result
                }
            }
        }
    }

    suspend fun resetCorruptedStorageAsync(confirmed: Boolean): StorageOperationResult<Unit> =
        withContext(ioDispatcher) {
            mutationMutex.withLock {
                resetCorruptedStorage(confirmed)
            }
        }

    // Skips checkWritableState on purpose, since this is the way out of RECOVERY_REQUIRED and
    // UNAVAILABLE_ENCRYPTION; the caller must pass confirmed = true.
    fun resetCorruptedStorage(confirmed: Boolean): StorageOperationResult<Unit> = synchronized(stateLock) {
        if (!confirmed) {
            return@synchronized StorageOperationResult.Failure(
                reason = StorageFailureReason.VALIDATION_ERROR,
                userMessage = "Explicit confirmation is required before resetting clipboard storage."
            )
        }
        // Deleting the file discards the unreadable data that loadFromStorageInternal had left in
        // place.
        when (val result = storage.deleteAtomic(STORAGE_FILE)) {
            is StorageOperationResult.Success -> {
                _entries.value = emptyList()
                // Health and the next load state follow storage.isAvailable after the delete;
                // because the state leaves LOADING, a pending ensureInitializedAsync launch then
                // skips its load.
                _encryptionHealthy.value = storage.isAvailable
                _loadState.value = if (_encryptionHealthy.value) {
                    StorageLoadState.READY
                } else {
                    StorageLoadState.UNAVAILABLE_ENCRYPTION
                }
                _lastErrorMessage.value = null
                StorageOperationResult.Success(Unit, "Clipboard storage was reset")
            }
            is StorageOperationResult.Failure -> {
                _lastErrorMessage.value = result.userMessage
                result
            }
        }
    }

    // Read-only query over the current snapshot without taking stateLock; expiry applies only to
    // the returned view and writes nothing.
    fun filterEntries(
        tab: ClipboardTab,
        query: String = "",
        expirationHours: Int = 24
    ): List<ClipboardEntry> {
        val now = clock()
        var filtered = pruneExpiredCopy(_entries.value, expirationHours, now)

        filtered = when (tab) {
            ClipboardTab.RECENT -> filtered.filter { !it.isPinned }
            ClipboardTab.PINNED -> filtered.filter { it.isPinned }
            ClipboardTab.ALL -> filtered
            // This repository holds no snippet entries, so the SNIPPETS tab always yields an empty
            // list.
            ClipboardTab.SNIPPETS -> emptyList()
        }

        // A blank query after trimming means no text filter.
        val trimmedQuery = query.trim()
        if (trimmedQuery.isNotEmpty()) {
            filtered = filtered.filter {
                // Matches are case-insensitive against either the content or the type badge label,
                // so searching for a badge name finds every entry of that type.
                it.content.contains(trimmedQuery, ignoreCase = true) ||
                    it.textType.badgeLabel.contains(trimmedQuery, ignoreCase = true)
            }
        }

        return filtered
    }

    // Returns null when writes may proceed, otherwise the Failure to return; in READY it checks
    // storage.isAvailable on every call and downgrades the state when encryption has gone away.
    private fun checkWritableState(): StorageOperationResult.Failure? = when (_loadState.value) {
        StorageLoadState.LOADING -> StorageOperationResult.Failure(
            reason = StorageFailureReason.NOT_INITIALIZED,
            userMessage = "Clipboard storage is still loading. Please try again in a moment."
        )
        // Besides failing, this marks encryption unhealthy so observers of encryptionHealthy see
        // the same state.
        StorageLoadState.UNAVAILABLE_ENCRYPTION -> {
            _encryptionHealthy.value = false
            StorageOperationResult.Failure(
                reason = StorageFailureReason.ENCRYPTION_UNAVAILABLE,
                userMessage = "Encrypted storage is unavailable. Your data was not saved in plaintext."
            )
        }
        StorageLoadState.RECOVERY_REQUIRED -> StorageOperationResult.Failure(
            reason = StorageFailureReason.RECOVERY_REQUIRED,
            userMessage = "Saved clipboard storage could not be read. Review recovery options in Settings."
        )
        StorageLoadState.READY -> {
            if (!storage.isAvailable) {
                _encryptionHealthy.value = false
                _loadState.value = StorageLoadState.UNAVAILABLE_ENCRYPTION
                StorageOperationResult.Failure(
                    reason = StorageFailureReason.ENCRYPTION_UNAVAILABLE,
                    userMessage = "Encrypted storage is unavailable. Your data was not saved in plaintext."
                )
            } else {
                null
            }
        }
    }

    // Pinned entries never expire, and a window of zero or less disables expiry.
    private fun pruneExpiredCopy(
        source: List<ClipboardEntry>,
        expirationHours: Int,
        nowMs: Long
    ): List<ClipboardEntry> {
        if (expirationHours <= 0) return source
        // The 60L factors make this Long arithmetic, so large hour counts do not overflow Int; 24
        // hours gives 86,400,000 ms.
        val expirationMs = expirationHours * 60L * 60L * 1000L
        // Only ages strictly greater than the window expire: with 24 hours, an entry exactly
        // 86,400,000 ms old is kept.
        return source.filter { entry ->
            entry.isPinned || !((nowMs - entry.lastUsedAtMs) > expirationMs)
        }
    }

    /**
     * Caps unpinned history to remaining slots after reserving pinned capacity.
     * Preserves all pinned entries and evicts oldest unpinned entries first.
     */
    private fun enforceCapacityPreservingPinned(
        list: List<ClipboardEntry>,
        maxEntries: Int
    ): List<ClipboardEntry> {
        val pinned = list.filter { it.isPinned }
        val unpinned = list.filter { !it.isPinned }
        val allowedUnpinnedSlots = (maxEntries - pinned.size).coerceAtLeast(0)

        // Returns the input list unchanged when every unpinned entry fits.
        if (unpinned.size <= allowedUnpinnedSlots) {
            return list
        }

        // Ranks unpinned entries newest first, breaks ties by earlier position, and keeps the ids
        // of the top allowedUnpinnedSlots; with 3 slots and 1 pinned, unpinned timestamps 50, 80,
        // 80 keep both 80s.
        val keptUnpinnedIds = unpinned
            .withIndex()
            .sortedWith(
                compareByDescending<IndexedValue<ClipboardEntry>> { it.value.lastUsedAtMs }
                    .thenBy { it.index } // prefer earlier items when timestamps tie
            )
            .take(allowedUnpinnedSlots)
            .map { it.value.id }
            .toSet()

        val keptPinnedIds = pinned.map { it.id }.toSet()
        // Filtering the original list keeps the surviving entries in their original order, pinned
        // ones included.
        return list.filter { it.id in keptPinnedIds || it.id in keptUnpinnedIds }
    }

    /**
     * Enforces a byte ceiling while preserving pinned entries and the protected freshly-captured entry.
     * If pinned entries still exceed the ceiling, mutation is rejected with actionable guidance.
     */
    private fun fitWithinStorageByteCeiling(
        proposedEntries: List<ClipboardEntry>,
        protectedEntryId: String
    ): StorageOperationResult<Pair<List<ClipboardEntry>, String>> {
        // Each pass serializes the working list, stops once it fits, and otherwise removes one
        // entry; the list shrinks on every pass, so the loop ends.
        val working = proposedEntries.toMutableList()
        while (true) {
            val serialized = trySerialize(working)
                ?: return StorageOperationResult.Failure(
                    reason = StorageFailureReason.SERIALIZATION_FAILED,
                    userMessage = "Could not serialize clipboard history for saving."
                )
            // The ceiling is measured in UTF-8 bytes of the serialized text, so multi-byte
            // characters count for more than one.
            if (StorageLimits.utf8ByteCount(serialized) <= maxTotalSerializedBytes) {
                return StorageOperationResult.Success(working.toList() to serialized)
            }

            // Picks the unpinned, unprotected entry with the oldest lastUsedAtMs; among ties,
            // thenByDescending makes the larger index the minimum, so with timestamps 10 at
            // indexes 2 and 5, index 5 is removed.
            val evictionCandidate = working
                .withIndex()
                .filter { !it.value.isPinned && it.value.id != protectedEntryId }
                .minWithOrNull(
                    compareBy<IndexedValue<ClipboardEntry>> { it.value.lastUsedAtMs }
                        .thenByDescending { it.index }
                )

            // No candidate means only pinned entries and the protected entry remain and they still
            // exceed the ceiling, so the capture is refused and nothing is dropped.
            if (evictionCandidate == null) {
                return StorageOperationResult.Failure(
                    reason = StorageFailureReason.SIZE_LIMIT_EXCEEDED,
                    userMessage = "Clipboard storage limit reached. Existing pinned entries were preserved."
                )
            }
            working.removeAt(evictionCandidate.index)
        }
    }

    // Any exception from the injected serializer becomes null, which callers turn into
    // SERIALIZATION_FAILED.
    private fun trySerialize(list: List<ClipboardEntry>): String? = runCatching {
        serializer(list)
    }.getOrNull()

    // Writes first and publishes second, so observers never see a list that failed to persist.
    private fun commitProposedState(
        proposedEntries: List<ClipboardEntry>,
        serialized: String
    ): StorageOperationResult<Unit> {
        val writeResult = storage.writeEncryptedAtomic(STORAGE_FILE, serialized)
        return when (writeResult) {
            is StorageOperationResult.Success -> {
                _entries.value = proposedEntries
                _encryptionHealthy.value = true
                _loadState.value = StorageLoadState.READY
                _lastErrorMessage.value = null
                StorageOperationResult.Success(Unit)
            }
            is StorageOperationResult.Failure -> {
                // Only ENCRYPTION_UNAVAILABLE changes the load state; other write failures leave
                // READY so the next mutation can try again.
                if (writeResult.reason == StorageFailureReason.ENCRYPTION_UNAVAILABLE) {
                    _encryptionHealthy.value = false
                    _loadState.value = StorageLoadState.UNAVAILABLE_ENCRYPTION
                }
                _lastErrorMessage.value = writeResult.userMessage
                writeResult
            }
        }
    }

    // Sets all four flows on every branch and never writes or deletes the file, so a damaged file
    // stays on disk until resetCorruptedStorage removes it.
    private fun loadFromStorageInternal() {
        when (val readResult = storage.readDecryptedDetailed(STORAGE_FILE)) {
            is SecureReadResult.NotFound -> {
                // No saved file yet is a normal first run: empty history, READY when storage is
                // available.
                if (storage.isAvailable) {
                    _entries.value = emptyList()
                    _encryptionHealthy.value = true
                    _loadState.value = StorageLoadState.READY
                    _lastErrorMessage.value = null
                } else {
                    _entries.value = emptyList()
                    _encryptionHealthy.value = false
                    _loadState.value = StorageLoadState.UNAVAILABLE_ENCRYPTION
                    _lastErrorMessage.value = null
                }
            }
            is SecureReadResult.EncryptionUnavailable -> {
                _entries.value = emptyList()
                _encryptionHealthy.value = false
                _loadState.value = StorageLoadState.UNAVAILABLE_ENCRYPTION
                _lastErrorMessage.value = "Android Keystore encryption is unavailable."
            }
            is SecureReadResult.CorruptedOrUnreadable -> {
                _entries.value = emptyList()
                _encryptionHealthy.value = storage.isAvailable
                _loadState.value = StorageLoadState.RECOVERY_REQUIRED
                _lastErrorMessage.value = "Saved clipboard history could not be decrypted or parsed. Your existing file was preserved."
            }
            is SecureReadResult.Success -> {
                // A decrypted file that fails strict parsing is treated like a corrupt one below.
                val parsed = deserializeStrict(readResult.plaintext)
                if (parsed != null) {
                    _entries.value = parsed
                    _encryptionHealthy.value = true
                    _loadState.value = StorageLoadState.READY
                    _lastErrorMessage.value = null
                } else {
                    _entries.value = emptyList()
                    _encryptionHealthy.value = storage.isAvailable
                    _loadState.value = StorageLoadState.RECOVERY_REQUIRED
                    _lastErrorMessage.value = "Saved clipboard history format was unreadable. Your existing file was preserved."
                }
            }
        }
    }

    // Returns null, rejecting the whole file, when the codec fails or any record has fewer than
    // five fields; blank ids and empty contents are skipped one by one, and extra fields are
    // ignored.
    private fun deserializeStrict(raw: String): List<ClipboardEntry>? {
        val records = LocalRecordCodec.decodeRecordsStrict(raw) ?: return null
        val entries = mutableListOf<ClipboardEntry>()
        for (parts in records) {
            if (parts.size < 5) return null
            val id = parts[0]
            val content = parts[1]
            if (id.isBlank() || content.isEmpty()) continue

            // A bad timestamp falls back to the current clock time instead of failing the load.
            val created = parts[2].toLongOrNull() ?: clock()
            val lastUsed = parts[3].toLongOrNull() ?: clock()
            // toBooleanStrictOrNull accepts only "true" and "false"; anything else loads as
            // unpinned.
            val pinned = parts[4].toBooleanStrictOrNull() ?: false

            entries.add(
                ClipboardEntry(
                    id = id,
                    content = content,
                    createdAtMs = created,
                    lastUsedAtMs = lastUsed,
                    isPinned = pinned,
                    textType = ClipboardTypeDetector.detect(content)
                )
            )
        }
        return entries
    }

    companion object {
        const val STORAGE_FILE = "clipboard_history.enc"
        const val MAX_ENTRY_LENGTH = StorageLimits.MAX_CLIPBOARD_ENTRY_LENGTH

        private const val EXTRA_IS_SENSITIVE_COMPAT = "android.content.extra.IS_SENSITIVE"

        /**
         * The field order here matches the indexes deserializeStrict reads: id, content,
         * createdAtMs, lastUsedAtMs, isPinned.
         */
        internal fun defaultSerialize(list: List<ClipboardEntry>): String {
            val records = list.map { entry ->
                listOf(
                    entry.id,
                    entry.content,
                    entry.createdAtMs.toString(),
                    entry.lastUsedAtMs.toString(),
                    entry.isPinned.toString()
                )
            }
            return LocalRecordCodec.encodeRecords(records)
        }

        /**
         * Returns `true` when the clip description's extras flag the payload as sensitive.
         * The compat key is read on every API level; on API 33+ the platform constant is read as well.
         */
        fun isClipSensitive(description: ClipDescription?): Boolean {
            // A null description or a description without extras counts as not sensitive.
            val extras = description?.extras ?: return false
            
            // Check compat key (works on all API levels)
            val isSensitiveCompat = extras.getBoolean(EXTRA_IS_SENSITIVE_COMPAT, false)

            // Check API 33+ platform constant
            val isSensitiveApi33 = if (Build.VERSION.SDK_INT >= 33) {
                extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false)
            } else {
                false
            }

            return isSensitiveCompat || isSensitiveApi33
        }

        /**
         * Returns the framework timestamp for the clipboard content in epoch millis when available.
         * `ClipDescription.timestamp` is only populated on Android 8.0+ (API 26).
         */
        fun extractClipTimestampMs(description: ClipDescription?): Long? {
            // A timestamp of zero or less is treated as absent and gives null.
            if (description == null || Build.VERSION.SDK_INT < 26) return null
            return description.timestamp.takeIf { it > 0L }
        }

        /**
         * Builds a payload summary from the first clip item only, with the text behind a lambda so
         * callers can check length and kind before reading it.
         */
        fun inspectDirectPlainTextCandidate(
            clipData: ClipData?,
            description: ClipDescription? = clipData?.description
        ): ClipboardPayloadCandidate? {
            // An explicitly passed description wins over the one carried by clipData.
            val resolvedDescription = description ?: clipData?.description
            val isSensitive = isClipSensitive(resolvedDescription)
            val timestampMs = extractClipTimestampMs(resolvedDescription)
            // Sensitivity is checked before clipData is checked for null, so a sensitive
            // description yields a candidate with no text even when clipData is null.
            if (isSensitive) {
                return ClipboardPayloadCandidate(
                    isSensitiveMetadata = true,
                    hasDirectPlainText = false,
                    hasUriOrIntent = false,
                    directTextLength = 0,
                    clipTimestampMs = timestampMs,
                    directTextProvider = { "" }
                )
            }
            if (clipData == null || clipData.itemCount <= 0) return null
            val item = clipData.getItemAt(0) ?: return null
            // Items that carry a URI or intent are never read as direct text, even if they also
            // have text.
            val hasUriOrIntent = item.uri != null || item.intent != null
            val directText = if (hasUriOrIntent) null else item.text
            val hasDirectText = !hasUriOrIntent && !directText.isNullOrEmpty()
            return ClipboardPayloadCandidate(
                isSensitiveMetadata = false,
                hasDirectPlainText = hasDirectText,
                hasUriOrIntent = hasUriOrIntent,
                directTextLength = directText?.length ?: 0,
                clipTimestampMs = timestampMs,
                directTextProvider = { directText?.takeIf { hasDirectText }?.toString().orEmpty() }
            )
        }

        /**
         * Returns the first clip item's text as coerced by [ClipData.Item.coerceToText],
         * or null when there is no item or the text is empty.
         */
        fun extractPlainText(clipData: ClipData?, context: Context): String? {
            // Unlike inspectDirectPlainTextCandidate, this coerces the item, so URI or intent
            // items can also produce text.
            if (clipData == null || clipData.itemCount <= 0) return null
            val item = clipData.getItemAt(0) ?: return null
            val text = item.coerceToText(context)?.toString()
            return if (text.isNullOrEmpty()) null else text
        }

        @Volatile
        private var instance: ClipboardRepository? = null

        /**
         * Double-checked creation of one shared repository; it keeps the application context, not
         * the caller's, and defers loading to the background so the first call does not block on
         * decrypting.
         */
        fun getInstance(context: Context): ClipboardRepository {
            return instance ?: synchronized(this) {
                instance ?: run {
                    val ctx = context.applicationContext
                    val store = AndroidKeystoreSecureStorage(ctx)
                    ClipboardRepository(
                        storage = store,
                        ioDispatcher = Dispatchers.IO,
                        loadImmediately = false
                    ).also { instance = it }
                }
            }
        }
    }
}
