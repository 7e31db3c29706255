/*
 * Keeps a list of text snippets and user-defined categories in one encrypted file, and publishes
 * them through read-only StateFlows. Each snippet or category change runs under stateLock: it
 * checks the load state and validates input, builds a complete proposed list, serializes it to the
 * QT2 record format and checks the size limits. commitProposedState then writes that text and
 * publishes the new lists only after the write succeeds. Loading reads the file once and sets
 * loadState, and writes are refused until loadState is READY. Suspend variants move the work onto
 * ioDispatcher and also hold mutationMutex, so they queue behind each other and behind the
 * deferred initial load.
 */
package com.example.data

import android.content.Context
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
 * QuickText snippets repository with atomic encrypted storage and safety limits.
 *
 * Storage model:
 * - Constructing the repository and reading quicktext_snippets.enc does not
 *   create an empty file or write an encrypted empty list. Absence means no
 *   snippets and is surfaced to the UI as an empty state.
 * - Every successful creation, import, rename, delete, reorder, pin change or
 *   category change writes a complete encrypted copy of the current QuickText
 *   state through SecureStorage.writeEncryptedAtomic.
 * - A mutation is never applied to StateFlow until the encrypted write has
 *   succeeded. If encryption or writing fails, storage and the in-memory
 *   snippets and categories are left as they were.
 * - Mutations are serialized by a lock, and the async variants additionally
 *   by a mutex, so concurrent mutations cannot overwrite each other.
 * - Decryption/parsing failures after a file exists are explicit read failures.
 *   They are never interpreted as an empty list and cannot be auto-overwritten.
 */
class QuickTextRepository(
    private val storage: SecureStorage,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    loadImmediately: Boolean = true,
    val limits: QuickTextLimits = QuickTextLimits.DEFAULT,
    private val serializer: ((List<QuickTextSnippet>) -> String)? = null,
    private val clockMs: () -> Long = { System.currentTimeMillis() }
) {
    // The SupervisorJob keeps one failed launch from cancelling the scope, so a later
    // ensureInitializedAsync call can still launch.
    private val repoScope = CoroutineScope(SupervisorJob() + ioDispatcher)

    // Monitor taken by every mutating *Result method and by reload. JVM monitors are reentrant, so
    // renameSnippetResult and duplicateSnippetResult can call other locked methods while already
    // holding it.
    private val stateLock = Any()
    // Suspend-side lock held by each *Async method and by the deferred initial load, so a queued
    // mutation cannot run between launch and load and then see LOADING.
    private val mutationMutex = Mutex()

    // Holds the snippets in orderIndex order. It is assigned only by commitProposedState, the load
    // paths and a successful reset.
    private val _snippets = MutableStateFlow<List<QuickTextSnippet>>(emptyList())
    val snippets: StateFlow<List<QuickTextSnippet>> = _snippets.asStateFlow()

    // ── Category storage ────────────────────────────────────────────
    // customCategories contains only non-built-in categories.
    // The public `categories` StateFlow merges built-ins + custom.
    private var customCategories: List<QuickTextCategory> = emptyList()
    // Starts with only the built-ins; every assignment prepends BUILT_IN, so built-ins always come
    // first.
    private val _categories = MutableStateFlow(QuickTextCategory.BUILT_IN)
    val categories: StateFlow<List<QuickTextCategory>> = _categories.asStateFlow()

    // Starts as LOADING, so every write fails with NOT_INITIALIZED until a load has finished.
    private val _loadState = MutableStateFlow(StorageLoadState.LOADING)
    val loadState: StateFlow<StorageLoadState> = _loadState.asStateFlow()

    // Last user-facing failure text. A successful commit, load or reset sets it back to null.
    private val _lastErrorMessage = MutableStateFlow<String?>(null)
    val lastErrorMessage: StateFlow<String?> = _lastErrorMessage.asStateFlow()

    // With loadImmediately, the file is read on the constructing thread. Otherwise the read is
    // queued on repoScope, as getInstance does.
    init {
        if (loadImmediately) {
            loadFromStorageInternal()
        } else {
            ensureInitializedAsync()
        }
    }

    // Fire-and-forget load that is safe to call repeatedly: the outer check skips the launch, and
    // the inner check under the mutex stops a second queued launch from reloading after the first
    // has finished.
    fun ensureInitializedAsync() {
        if (_loadState.value != StorageLoadState.LOADING) return
        repoScope.launch {
            mutationMutex.withLock {
                if (_loadState.value == StorageLoadState.LOADING) loadFromStorageInternal()
            }
        }
    }

    // Blocking reload on the caller's thread. It replaces in-memory state with whatever the file
    // now holds, including a RECOVERY_REQUIRED outcome.
    fun reload(): Unit = synchronized(stateLock) { loadFromStorageInternal() }

    // Takes the mutex and then the monitor, in the same order as the *Async methods, and returns
    // the resulting load state for the caller to act on.
    suspend fun reloadAsync(): StorageLoadState = withContext(ioDispatcher) {
        mutationMutex.withLock {
            synchronized(stateLock) {
                loadFromStorageInternal()
                _loadState.value
            }
        }
    }

    /**
     * Returns the snippets whose content exactly matches [content].
     */
    fun findSnippetsWithIdenticalContent(content: String): List<QuickTextSnippet> {
        // Exact, case-sensitive comparison over the current snapshot; returns an empty list when
        // nothing matches.
        return _snippets.value.filter { it.content == content }
    }

    /** Returns the display name for a category ID, or "General" if not found. */
    fun categoryNameFor(categoryId: String): String {
        // Looks up built-in and custom categories together, so the fallback text is used only for
        // an ID that neither contains.
        return _categories.value.find { it.id == categoryId }?.name ?: "General"
    }

    /**
     * Add a new snippet. Returns null when validation or persistence fails.
     */
    fun createSnippet(
        title: String,
        content: String,
        categoryId: String = "gen",
        isPinned: Boolean = false
    ): QuickTextSnippet? = createSnippetResult(title, content, categoryId, isPinned).getOrNull()

    /**
     * Update content and/or metadata of an existing snippet.
     * Fails without mutating state if the snippet is missing, old oversized data
     * would become worse, serialization fails, or encrypted persistence fails.
     */
    fun updateSnippet(
        id: String,
        title: String,
        content: String,
        categoryId: String? = null,
        isPinned: Boolean? = null
    ): Boolean = updateSnippetResult(id, title, content, categoryId, isPinned).isSuccess

    /**
     * Rename a snippet's title.
     * Boolean wrapper around the transactional result-returning method.
     */
    fun renameSnippet(id: String, newTitle: String): Boolean =
        renameSnippetResult(id, newTitle).isSuccess

    /**
     * Delete a snippet by ID and re-sequence remaining indices.
     */
    fun deleteSnippet(id: String): Boolean = deleteSnippetResult(id).isSuccess

    /**
     * Reorder a snippet within the full list.
     *
     * @param id      Snippet to move
     * @param delta   Positive = move down, negative = move up
     */
    fun moveSnippet(id: String, delta: Int): Boolean = moveSnippetResult(id, delta).isSuccess

    // Each *Async method below has the same shape: switch to ioDispatcher, take mutationMutex,
    // then call the matching synchronous *Result method, which also takes stateLock.
    suspend fun createSnippetAsync(
        title: String,
        content: String,
        categoryId: String = "gen",
        isPinned: Boolean = false
    ): StorageOperationResult<QuickTextSnippet> = withContext(ioDispatcher) {
        mutationMutex.withLock { createSnippetResult(title, content, categoryId, isPinned) }
    }

    suspend fun updateSnippetAsync(
        id: String,
        title: String,
        content: String,
        categoryId: String? = null,
        isPinned: Boolean? = null
    ): StorageOperationResult<QuickTextSnippet> = withContext(ioDispatcher) {
        mutationMutex.withLock { updateSnippetResult(id, title, content, categoryId, isPinned) }
    }

    suspend fun renameSnippetAsync(
        id: String,
        newTitle: String
    ): StorageOperationResult<QuickTextSnippet> = withContext(ioDispatcher) {
        mutationMutex.withLock { renameSnippetResult(id, newTitle) }
    }

    suspend fun togglePinSnippetAsync(id: String): StorageOperationResult<QuickTextSnippet> =
        withContext(ioDispatcher) {
            mutationMutex.withLock { togglePinSnippetResult(id) }
        }

    suspend fun changeSnippetCategoryAsync(
        id: String,
        categoryId: String
    ): StorageOperationResult<QuickTextSnippet> = withContext(ioDispatcher) {
        mutationMutex.withLock { changeSnippetCategoryResult(id, categoryId) }
    }

    suspend fun duplicateSnippetAsync(id: String): StorageOperationResult<QuickTextSnippet> =
        withContext(ioDispatcher) {
            mutationMutex.withLock { duplicateSnippetResult(id) }
        }

    suspend fun deleteSnippetAsync(id: String): StorageOperationResult<Unit> =
        withContext(ioDispatcher) {
            mutationMutex.withLock { deleteSnippetResult(id) }
        }

    suspend fun moveSnippetAsync(id: String, delta: Int): StorageOperationResult<Unit> =
        withContext(ioDispatcher) {
            mutationMutex.withLock { moveSnippetResult(id, delta) }
        }

    suspend fun importExampleSnippetsAsync(): StorageOperationResult<Int> =
        withContext(ioDispatcher) {
            mutationMutex.withLock { importExampleSnippetsResult() }
        }

    suspend fun createCategoryAsync(name: String): StorageOperationResult<QuickTextCategory> =
        withContext(ioDispatcher) {
            mutationMutex.withLock { createCategoryResult(name) }
        }

    suspend fun renameCategoryAsync(
        categoryId: String,
        newName: String
    ): StorageOperationResult<QuickTextCategory> = withContext(ioDispatcher) {
        mutationMutex.withLock { renameCategoryResult(categoryId, newName) }
    }

    suspend fun deleteCategoryAsync(
        categoryId: String,
        reassignToCategoryId: String = "gen"
    ): StorageOperationResult<Int> = withContext(ioDispatcher) {
        mutationMutex.withLock { deleteCategoryResult(categoryId, reassignToCategoryId) }
    }

    suspend fun resetCorruptedStorageAsync(
        confirmed: Boolean
    ): StorageOperationResult<Unit> = withContext(ioDispatcher) {
        mutationMutex.withLock { resetCorruptedStorage(confirmed) }
    }

    fun createSnippetResult(
        title: String,
        content: String,
        categoryId: String = "gen",
        isPinned: Boolean = false
    ): StorageOperationResult<QuickTextSnippet> = synchronized(stateLock) {
        // Refuses to write while loading, after an unreadable file or without encryption, so an
        // empty in-memory list can never be saved over data that could not be read.
        checkWritableState()?.let { return it }
        // Only the title is trimmed; content is kept byte-for-byte, so surrounding whitespace in a
        // snippet survives.
        val clean = title.trim()
        if (clean.isEmpty()) return StorageOperationResult.Failure(
            StorageFailureReason.VALIDATION_ERROR,
            "Enter a snippet title before saving."
        )
        if (content.isEmpty()) return StorageOperationResult.Failure(
            StorageFailureReason.VALIDATION_ERROR,
            "Enter snippet text before saving."
        )
        // A lone surrogate cannot be encoded as UTF-8, so both the byte counts and the encrypted
        // write would be unreliable.
        if (StorageLimits.hasUnpairedSurrogate(clean) || StorageLimits.hasUnpairedSurrogate(content)) {
            return StorageOperationResult.Failure(
                StorageFailureReason.VALIDATION_ERROR,
                "This snippet contains invalid Unicode characters and could not be saved."
            )
        }
        val current = _snippets.value
        // The count check comes before the size checks, so a full repository reports
        // CAPACITY_LIMIT_REACHED even for a small snippet.
        if (current.size >= limits.maxSnippets) {
            return StorageOperationResult.Failure(
                StorageFailureReason.CAPACITY_LIMIT_REACHED,
                "QuickText is full. Delete an existing snippet before adding another."
            )
        }
        // With no old values the "may stay over limit" exception never applies: any field over its
        // limit is rejected.
        validateFieldLimits(clean, content, oldTitle = null, oldContent = null)?.let {
            return it
        }

        // An unknown or deleted category ID becomes "gen" instead of failing.
        val validCategoryId = resolveValidCategoryId(categoryId)
        val now = clockMs()
        // The snippet is appended, so orderIndex equals the current size. For example, with 3
        // snippets at 0, 1 and 2 the new one gets 3.
        val snippet = QuickTextSnippet(
            id = newCompactId(),
            title = clean,
            content = content,
            orderIndex = current.size,
            categoryId = validCategoryId,
            isPinned = isPinned,
            createdAtMs = now,
            updatedAtMs = now
        )
        // A new list is built; _snippets is untouched until the commit succeeds.
        val proposed = current + snippet
        val proposedEncoded = trySerialize(customCategories, proposed)
            ?: return StorageOperationResult.Failure(
                StorageFailureReason.SERIALIZATION_FAILED,
                "Could not prepare QuickText snippet for saving. Your existing snippets have been preserved."
            )
        // The total limit is checked against the exact text that will be encrypted, including
        // category records and encoding overhead.
        if (StorageLimits.utf8ByteCount(proposedEncoded) > limits.maxTotalSerializedBytes) {
            return StorageOperationResult.Failure(
                StorageFailureReason.SIZE_LIMIT_EXCEEDED,
                "This snippet exceeds the supported QuickText storage limit. Your existing snippets have been preserved."
            )
        }
        // On success the caller gets the built snippet and a message. A write failure passes
        // through with state unchanged.
        return commitProposedState(customCategories, proposed, proposedEncoded)
            .withSuccess(snippet, "Saved QuickText \"${snippet.title}\"")
    }

    // Nullable categoryId and isPinned mean "keep the current value"; title and content are always
    // replaced.
    fun updateSnippetResult(
        id: String,
        title: String,
        content: String,
        categoryId: String? = null,
        isPinned: Boolean? = null
    ): StorageOperationResult<QuickTextSnippet> = synchronized(stateLock) {
        checkWritableState()?.let { return it }
        val clean = title.trim()
        if (clean.isEmpty()) return StorageOperationResult.Failure(
            StorageFailureReason.VALIDATION_ERROR,
            "Enter a snippet title before saving."
        )
        if (content.isEmpty()) return StorageOperationResult.Failure(
            StorageFailureReason.VALIDATION_ERROR,
            "Enter snippet text before saving."
        )
        if (StorageLimits.hasUnpairedSurrogate(clean) || StorageLimits.hasUnpairedSurrogate(content)) {
            return StorageOperationResult.Failure(
                StorageFailureReason.VALIDATION_ERROR,
                "This snippet contains invalid Unicode characters and could not be saved."
            )
        }
        val current = _snippets.value
        // Looked up in the same snapshot the proposal is built from, so the map below always finds
        // the ID.
        val old = current.find { it.id == id } ?: return StorageOperationResult.Failure(
            StorageFailureReason.NOT_FOUND,
            "QuickText snippet was not found."
        )
        // Old values are passed so that a field already over a limit can be saved again as long as
        // it does not grow.
        validateFieldLimits(clean, content, old.title, old.content)?.let { return it }

        // createdAtMs and orderIndex are carried over from the old snippet by copy.
        val updated = old.copy(
            title = clean,
            content = content,
            categoryId = if (categoryId != null) resolveValidCategoryId(categoryId) else old.categoryId,
            isPinned = isPinned ?: old.isPinned,
            updatedAtMs = clockMs()
        )
        val proposed = current.map { if (it.id == id) updated else it }
        val proposedEncoded = trySerialize(customCategories, proposed)
            ?: return StorageOperationResult.Failure(
                StorageFailureReason.SERIALIZATION_FAILED,
                "Could not prepare QuickText update for saving. Your existing snippets have been preserved."
            )
        // The current state is re-encoded only to learn its size. If that fails, oldSize is 0 and
        // any over-limit result is rejected.
        val oldEncoded = trySerialize(customCategories, current)
        val oldSize = oldEncoded?.let { StorageLimits.utf8ByteCount(it) } ?: 0
        val newSize = StorageLimits.utf8ByteCount(proposedEncoded)
        // Over the limit is allowed only when the total shrinks or stays the same. For example,
        // with a limit of 1000 bytes and a current 1200, a new total of 1100 passes and 1250
        // fails.
        if (newSize > limits.maxTotalSerializedBytes && newSize > oldSize) {
            return StorageOperationResult.Failure(
                StorageFailureReason.SIZE_LIMIT_EXCEEDED,
                "This snippet exceeds the supported QuickText storage limit. Your existing snippets have been preserved."
            )
        }
        return commitProposedState(customCategories, proposed, proposedEncoded)
            .withSuccess(updated, "Updated QuickText snippet")
    }

    // The lookup only supplies the current content, category and pin. Validation, writable checks
    // and persistence all happen in updateSnippetResult, called while this monitor is still held.
    fun renameSnippetResult(id: String, newTitle: String): StorageOperationResult<QuickTextSnippet> =
        synchronized(stateLock) {
            val old = _snippets.value.find { it.id == id }
                ?: return StorageOperationResult.Failure(
                    StorageFailureReason.NOT_FOUND,
                    "QuickText snippet was not found."
                )
            updateSnippetResult(id, newTitle, old.content, old.categoryId, old.isPinned)
        }

    // ── Pin/Category Operations ─────────────────────────────────────

    fun togglePinSnippetResult(id: String): StorageOperationResult<QuickTextSnippet> =
        synchronized(stateLock) {
            // Toggling pin only changes a flag and the timestamp, so no field or total size check
            // is run.
            checkWritableState()?.let { return it }
            val current = _snippets.value
            val old = current.find { it.id == id } ?: return StorageOperationResult.Failure(
                StorageFailureReason.NOT_FOUND,
                "QuickText snippet was not found."
            )
            // The flip is based on the snapshot read under the lock, so two queued toggles end
            // where they started.
            val newPinned = !old.isPinned
            val updated = old.copy(
                isPinned = newPinned,
                updatedAtMs = clockMs()
            )
            val proposed = current.map { if (it.id == id) updated else it }
            val encoded = trySerialize(customCategories, proposed)
                ?: return StorageOperationResult.Failure(
                    StorageFailureReason.SERIALIZATION_FAILED,
                    "Could not update QuickText pin state."
                )
            val pinMsg = if (newPinned) "Pinned QuickText" else "Unpinned QuickText"
            // The returned snippet and message reflect the new pin value only when the write
            // succeeded.
            commitProposedState(customCategories, proposed, encoded)
                .withSuccess(updated, pinMsg)
        }

    // The move never fails because of the target category: an unknown ID is saved as "gen".
    fun changeSnippetCategoryResult(
        id: String,
        categoryId: String
    ): StorageOperationResult<QuickTextSnippet> = synchronized(stateLock) {
        checkWritableState()?.let { return it }
        val current = _snippets.value
        val old = current.find { it.id == id } ?: return StorageOperationResult.Failure(
            StorageFailureReason.NOT_FOUND,
            "QuickText snippet was not found."
        )
        // Resolving first lets the success message name the category the snippet actually landed
        // in.
        val validCategoryId = resolveValidCategoryId(categoryId)
        val updated = old.copy(
            categoryId = validCategoryId,
            updatedAtMs = clockMs()
        )
        val proposed = current.map { if (it.id == id) updated else it }
        val encoded = trySerialize(customCategories, proposed)
            ?: return StorageOperationResult.Failure(
                StorageFailureReason.SERIALIZATION_FAILED,
                "Could not update QuickText category."
            )
        // The message is built after the commit, from the resolved ID.
        commitProposedState(customCategories, proposed, encoded)
            .withSuccess(updated, "Moved to ${categoryNameFor(validCategoryId)}")
    }

    // No writable check is made here; createSnippetResult makes it, along with all validation and
    // the capacity and size limits.
    fun duplicateSnippetResult(id: String): StorageOperationResult<QuickTextSnippet> =
        synchronized(stateLock) {
            val current = _snippets.value
            val old = current.find { it.id == id } ?: return StorageOperationResult.Failure(
                StorageFailureReason.NOT_FOUND,
                "QuickText snippet was not found."
            )
            // Create a copy titled "[Original Title] (Copy)" (bounded to title limit)
            val suffix = " (Copy)"
            // For example, "Greeting" becomes "Greeting (Copy)".
            val baseTitle = "${old.title}$suffix"
            // If the suffix would push the title past maxTitleCodePoints, the copy reuses the
            // original title unchanged rather than truncating it.
            val copyTitle = if (StorageLimits.unicodeCodePointCount(baseTitle) <= limits.maxTitleCodePoints) {
                baseTitle
            } else {
                old.title
            }
            // The copy is appended at the end of the list, is never pinned, and gets a fresh
            // compact ID.
            createSnippetResult(
                title = copyTitle,
                content = old.content,
                categoryId = old.categoryId,
                isPinned = false
            )
        }

    // Removing an entry leaves a gap in orderIndex, so the rest are renumbered from 0.
    fun deleteSnippetResult(id: String): StorageOperationResult<Unit> = synchronized(stateLock) {
        checkWritableState()?.let { return it }
        val current = _snippets.value
        if (current.none { it.id == id }) {
            return StorageOperationResult.Failure(
                StorageFailureReason.NOT_FOUND,
                "QuickText snippet was not found."
            )
        }
        // For example, removing the middle of orders 0, 1 and 2 leaves orders 0 and 1, with the
        // old order 2 now at 1.
        val proposed = current.filter { it.id != id }
            .mapIndexed { index, snippet -> snippet.copy(orderIndex = index) }
        val encoded = trySerialize(customCategories, proposed)
            ?: return StorageOperationResult.Failure(
                StorageFailureReason.SERIALIZATION_FAILED,
                "Could not prepare QuickText deletion for saving. Your existing snippets have been preserved."
            )
        commitProposedState(customCategories, proposed, encoded)
            .withSuccess(Unit, "Deleted QuickText snippet")
    }

    // Moves within the full list and ignores categories and pins; the result carries no value.
    fun moveSnippetResult(id: String, delta: Int): StorageOperationResult<Unit> =
        synchronized(stateLock) {
            checkWritableState()?.let { return it }
            val current = _snippets.value.toMutableList()
            val index = current.indexOfFirst { it.id == id }
            if (index < 0) return StorageOperationResult.Failure(
                StorageFailureReason.NOT_FOUND,
                "QuickText snippet was not found."
            )
            // Overshoot clamps to the ends. In a 4-item list, index 1 with delta +5 goes to 3, and
            // index 0 with delta -1 stays at 0.
            val newIndex = (index + delta).coerceIn(0, current.lastIndex)
            // A move that clamps to the same position returns success without writing.
            if (newIndex == index) return StorageOperationResult.Success(Unit)
            // Remove-then-insert shifts the items in between by one; every orderIndex is then
            // rewritten from the new positions.
            val item = current.removeAt(index)
            current.add(newIndex, item)
            val proposed = current.mapIndexed { orderIndex, snippet ->
                snippet.copy(orderIndex = orderIndex)
            }
            val encoded = trySerialize(customCategories, proposed)
                ?: return StorageOperationResult.Failure(
                    StorageFailureReason.SERIALIZATION_FAILED,
                    "Could not save QuickText order. Your existing snippets have been preserved."
                )
            commitProposedState(customCategories, proposed, encoded)
        }

    // Adds items from QuickTextExamplePack, skipping any whose exact content is already stored,
    // and returns how many were added.
    fun importExampleSnippetsResult(): StorageOperationResult<Int> = synchronized(stateLock) {
        checkWritableState()?.let { return it }
        val current = _snippets.value
        // Deduplication is by content only, so a user snippet with different text but the same
        // title does not block an example.
        val existingContents = current.map { it.content }.toSet()
        val examples = QuickTextExamplePack.ITEMS.filterNot { it.content in existingContents }
        if (examples.isEmpty()) return StorageOperationResult.Success(
            0,
            "Example IPTV snippets are already present."
        )
        // Clamped at zero in case the stored data already holds more than maxSnippets.
        val remainingCapacity = (limits.maxSnippets - current.size).coerceAtLeast(0)
        if (remainingCapacity == 0) return StorageOperationResult.Failure(
            StorageFailureReason.CAPACITY_LIMIT_REACHED,
            "QuickText is full. Delete an existing snippet before adding examples."
        )
        // Partial import: with maxSnippets 50, 48 stored and 5 new examples, only the first 2 are
        // added.
        val accepted = examples.take(remainingCapacity)
        val now = clockMs()
        // Example snippets get full UUID strings as IDs and are appended after the existing
        // orderIndex values.
        val imported = accepted.mapIndexed { index, example ->
            QuickTextSnippet(
                id = UUID.randomUUID().toString(),
                title = example.title,
                content = example.content,
                orderIndex = current.size + index,
                categoryId = resolveValidCategoryId(example.categoryId),
                isPinned = false,
                createdAtMs = now,
                updatedAtMs = now
            )
        }
        val proposed = current + imported
        val proposedEncoded = trySerialize(customCategories, proposed)
            ?: return StorageOperationResult.Failure(
                StorageFailureReason.SERIALIZATION_FAILED,
                "Could not prepare example snippets for saving."
            )
        if (StorageLimits.utf8ByteCount(proposedEncoded) > limits.maxTotalSerializedBytes) {
            return StorageOperationResult.Failure(
                StorageFailureReason.SIZE_LIMIT_EXCEEDED,
                "Adding example snippets exceeds the QuickText storage limit."
            )
        }
        commitProposedState(customCategories, proposed, proposedEncoded)
            .withSuccess(imported.size, "Added ${imported.size} fictional IPTV example snippets")
    }

    // ── Category CRUD ───────────────────────────────────────────────────

    /**
     * Create a new custom category with the given [name].
     * Returns a Failure if the name is invalid, duplicates an existing
     * category, or the custom-category limit is reached.
     */
    fun createCategoryResult(name: String): StorageOperationResult<QuickTextCategory> =
        synchronized(stateLock) {
            // Custom categories live in the same encrypted file as snippets, so category changes
            // need the same writable state.
            checkWritableState()?.let { return it }
            val clean = name.trim()
            // Name checks also reject a case-insensitive clash with any built-in or custom
            // category name.
            validateCategoryName(clean, excludeCategoryId = null)?.let { return it }

            val current = customCategories
            if (current.size >= limits.maxCustomCategories) {
                return StorageOperationResult.Failure(
                    StorageFailureReason.CAPACITY_LIMIT_REACHED,
                    "Maximum of ${limits.maxCustomCategories} custom categories reached."
                )
            }
            // The ID is "usr_" plus the first 8 characters of a random UUID. No check against
            // existing IDs is made.
            val uuid = UUID.randomUUID().toString()
            val id = "usr_${uuid.take(8)}"
            // For example, with 2 existing custom categories the new one gets BUILT_IN.size + 2,
            // so it sorts after all built-ins and earlier customs.
            val idx = QuickTextCategory.BUILT_IN.size + current.size // ordered after built-ins
            val cat = QuickTextCategory(id = id, name = clean, isBuiltIn = false, orderIndex = idx)
            val proposed = current + cat
            // The current snippets are serialized unchanged beside the proposed categories, since
            // both share one file.
            val encoded = trySerialize(proposed, _snippets.value)
                ?: return StorageOperationResult.Failure(
                    StorageFailureReason.SERIALIZATION_FAILED,
                    "Could not prepare category for saving."
                )
            // A new category makes the file larger, so the total byte limit is checked here too.
            if (StorageLimits.utf8ByteCount(encoded) > limits.maxTotalSerializedBytes) {
                return StorageOperationResult.Failure(
                    StorageFailureReason.SIZE_LIMIT_EXCEEDED,
                    "Adding this category exceeds the QuickText storage limit."
                )
            }
            // The same snippet snapshot goes to the commit, and the categories StateFlow is
            // rebuilt from the proposed list.
            commitProposedState(proposed, _snippets.value, encoded)
                .withSuccess(cat, "Created category \"${cat.name}\"")
        }

    /**
     * Rename an existing custom category. Built-in categories cannot be renamed.
     */
    fun renameCategoryResult(
        categoryId: String,
        newName: String
    ): StorageOperationResult<QuickTextCategory> = synchronized(stateLock) {
        checkWritableState()?.let { return it }
        // Built-in IDs are rejected before the lookup because built-ins are never in
        // customCategories.
        if (categoryId in QuickTextCategory.BUILT_IN_IDS) {
            return StorageOperationResult.Failure(
                StorageFailureReason.VALIDATION_ERROR,
                "Built-in categories cannot be renamed."
            )
        }
        val current = customCategories
        val old = current.firstOrNull { it.id == categoryId }
            ?: return StorageOperationResult.Failure(
                StorageFailureReason.NOT_FOUND,
                "Category was not found."
            )
        val clean = newName.trim()
        // Excluding the category's own ID lets it be renamed to a different capitalization of its
        // current name.
        validateCategoryName(clean, excludeCategoryId = categoryId)?.let { return it }

        // Only the name changes; the ID and orderIndex stay, so snippets keep pointing to it.
        val updated = old.copy(name = clean)
        val proposed = current.map { if (it.id == categoryId) updated else it }
        val encoded = trySerialize(proposed, _snippets.value)
            ?: return StorageOperationResult.Failure(
                StorageFailureReason.SERIALIZATION_FAILED,
                "Could not prepare category rename for saving."
            )
        if (StorageLimits.utf8ByteCount(encoded) > limits.maxTotalSerializedBytes) {
            return StorageOperationResult.Failure(
                StorageFailureReason.SIZE_LIMIT_EXCEEDED,
                "Renaming this category exceeds the QuickText storage limit."
            )
        }
        commitProposedState(proposed, _snippets.value, encoded)
            .withSuccess(updated, "Renamed category to \"${updated.name}\"")
    }

    /**
     * Delete a custom category. Snippets in the deleted category are
     * reassigned to [reassignToCategoryId] (defaults to "gen").
     * Built-in categories cannot be deleted.
     *
     * @return The number of snippets that were reassigned
     */
    fun deleteCategoryResult(
        categoryId: String,
        reassignToCategoryId: String = "gen"
    ): StorageOperationResult<Int> = synchronized(stateLock) {
        checkWritableState()?.let { return it }
        // Both the built-in check and the lookup below run before any snippet is touched.
        if (categoryId in QuickTextCategory.BUILT_IN_IDS) {
            return StorageOperationResult.Failure(
                StorageFailureReason.VALIDATION_ERROR,
                "Built-in categories cannot be deleted."
            )
        }
        val current = customCategories
        if (current.none { it.id == categoryId }) {
            return StorageOperationResult.Failure(
                StorageFailureReason.NOT_FOUND,
                "Category was not found."
            )
        }

        // Reassign orphaned snippets to the target category
        val targetId = if (reassignToCategoryId == categoryId || !categoryExists(reassignToCategoryId)) {
            "gen" // fallback to General
        } else {
            // A target that is the category being deleted, or that does not exist, falls back to
            // "gen".
            reassignToCategoryId
        }

        // The remaining custom categories are renumbered after the built-ins, closing the gap left
        // by the deleted one.
        val updatedCategories = current.filter { it.id != categoryId }
            .mapIndexed { i, c -> c.copy(orderIndex = QuickTextCategory.BUILT_IN.size + i) }
        // Counted while mapping so the result and message report how many snippets moved.
        var reassigned = 0
        // Snippets and categories change in one serialized state, so a failed write moves no
        // snippets.
        val updatedSnippets = _snippets.value.map { snippet ->
            if (snippet.categoryId == categoryId) {
                reassigned++
                snippet.copy(categoryId = targetId)
            } else snippet
        }
        val encoded = trySerialize(updatedCategories, updatedSnippets)
            ?: return StorageOperationResult.Failure(
                StorageFailureReason.SERIALIZATION_FAILED,
                "Could not delete category cleanly."
            )
        commitProposedState(updatedCategories, updatedSnippets, encoded)
            .withSuccess(
                reassigned,
                buildString {
                    // For example, 1 snippet gives "Deleted category · moved 1 snippet to <name>",
                    // 3 give "snippets", and 0 gives just "Deleted category".
                    append("Deleted category")
                    if (reassigned > 0) {
                        append(" · moved $reassigned snippet")
                        if (reassigned != 1) append("s")
                        append(" to ${categoryNameFor(targetId)}")
                    }
                }
            )
    }

    /**
     * Delete the stored QuickText file after explicit confirmation and reset
     * the in-memory state to empty.
     */
    fun resetCorruptedStorage(confirmed: Boolean): StorageOperationResult<Unit> =
        synchronized(stateLock) {
            // The only method here that writes without checkWritableState, since it must work in
            // RECOVERY_REQUIRED.
            if (!confirmed) {
                return StorageOperationResult.Failure(
                    StorageFailureReason.VALIDATION_ERROR,
                    "Explicit confirmation is required before resetting QuickText storage."
                )
            }
            // deleteAtomic's result decides whether memory is cleared. On failure, the stored file
            // and the in-memory lists are kept and only the message is set.
            return storage.deleteAtomic(STORAGE_FILE).also { result ->
                when (result) {
                    is StorageOperationResult.Success -> {
                        customCategories = emptyList()
                        _categories.value = QuickTextCategory.BUILT_IN
                        _snippets.value = emptyList()
                        // After a reset the state is READY when encryption works, which allows
                        // writes again even after RECOVERY_REQUIRED.
                        _loadState.value = if (storage.isAvailable) {
                            StorageLoadState.READY
                        } else {
                            StorageLoadState.UNAVAILABLE_ENCRYPTION
                        }
                        _lastErrorMessage.value = null
                    }
                    is StorageOperationResult.Failure -> {
                        _lastErrorMessage.value = result.userMessage
                    }
                }
            }.withSuccess(Unit, "QuickText storage was reset")
        }

    /**
     * Search snippets by title, content or category name with optional
     * category and pin filters.
     */
    fun filterSnippets(
        query: String, categoryId: String = "__all__", pinnedOnly: Boolean = false
    ): List<QuickTextSnippet> {
        // A query made only of spaces trims to empty and matches every snippet.
        val normalizedQuery = query.trim()
        // "__all__" is a sentinel for "any category"; the three conditions are combined with AND.
        return _snippets.value.filter { snippet ->
            val matchesCategory = categoryId == "__all__" || snippet.categoryId == categoryId
            val matchesPinned = !pinnedOnly || snippet.isPinned
            // Also matches on the category display name, so searching a category name finds all
            // its snippets.
            val matchesQuery = normalizedQuery.isEmpty() ||
                snippet.title.contains(normalizedQuery, ignoreCase = true) ||
                snippet.content.contains(normalizedQuery, ignoreCase = true) ||
                categoryNameFor(snippet.categoryId).contains(normalizedQuery, ignoreCase = true)
            matchesCategory && matchesPinned && matchesQuery
        }
    }

    /**
     * Check whether any existing fields or data volume exceed these limits.
     */
    fun hasOverLimitExistingData(): Boolean {
        // Read-only check that can run in any load state, for example to warn the user about data
        // stored before the limits changed.
        val current = _snippets.value
        // Strictly greater-than: exactly maxSnippets is not over the limit here, although
        // createSnippetResult refuses at that count.
        if (current.size > limits.maxSnippets) return true
        val anyOverField = current.any { s ->
            StorageLimits.unicodeCodePointCount(s.title) > limits.maxTitleCodePoints ||
                StorageLimits.unicodeCodePointCount(s.content) > limits.maxBodyCodePoints ||
                StorageLimits.utf8ByteCount(s.content) > limits.maxBodyUtf8Bytes
        }
        if (anyOverField) return true
        // The categories are serialized too, so the total matches what a commit would write.
        val encoded = trySerialize(customCategories, current)
        // If serialization fails the total counts as 0, and the result depends only on the count
        // and field checks.
        val totalSize = encoded?.let { StorageLimits.utf8ByteCount(it) } ?: 0
        if (totalSize > limits.maxTotalSerializedBytes) return true
        return false
    }

    // Built-in IDs are checked first; custom categories come from the last committed or loaded
    // state.
    private fun categoryExists(categoryId: String): Boolean =
        categoryId in QuickTextCategory.BUILT_IN_IDS || customCategories.any { it.id == categoryId }

    // Every path that stores a category ID on a snippet goes through here, so stored snippets only
    // reference known categories or "gen".
    private fun resolveValidCategoryId(categoryId: String): String =
        if (categoryExists(categoryId)) categoryId else "gen"

    // Returns the first failing rule, or null if the name may be used.
    private fun validateCategoryName(cleanName: String, excludeCategoryId: String?): StorageOperationResult.Failure? {
        if (cleanName.isEmpty()) {
            return StorageOperationResult.Failure(
                StorageFailureReason.VALIDATION_ERROR,
                "Enter a category name before saving."
            )
        }
        if (StorageLimits.hasUnpairedSurrogate(cleanName)) {
            return StorageOperationResult.Failure(
                StorageFailureReason.VALIDATION_ERROR,
                "Category name contains invalid Unicode characters."
            )
        }
        if (StorageLimits.unicodeCodePointCount(cleanName) > limits.maxCategoryNameCodePoints) {
            return StorageOperationResult.Failure(
                StorageFailureReason.SIZE_LIMIT_EXCEEDED,
                "Category name exceeds the ${limits.maxCategoryNameCodePoints}-character limit."
            )
        }
        // Compared against the published list, which includes built-ins, so a custom category
        // cannot shadow a built-in name.
        val hasCollision = _categories.value.any { it.id != excludeCategoryId && it.name.equals(cleanName, ignoreCase = true) }
        if (hasCollision) {
            return StorageOperationResult.Failure(
                StorageFailureReason.VALIDATION_ERROR,
                "A category named \"$cleanName\" already exists."
            )
        }
        return null
    }

    // ── Helpers ──────────────────────────────────────────────────────

    private fun validateFieldLimits(
        newTitle: String,
        newContent: String,
        oldTitle: String?,
        oldContent: String?
    ): StorageOperationResult.Failure? {
        // All three checks follow one rule: a field over its limit fails unless the old value was
        // already over and the new one is no larger.
        val titleCodes = StorageLimits.unicodeCodePointCount(newTitle)
        val oldTitleCodes = oldTitle?.let { StorageLimits.unicodeCodePointCount(it) } ?: 0
        // Existing over-limit fields may remain unchanged but must not become worse.
        if (titleCodes > limits.maxTitleCodePoints &&
            (oldTitleCodes <= limits.maxTitleCodePoints || titleCodes > oldTitleCodes)
        ) return StorageOperationResult.Failure(
            StorageFailureReason.SIZE_LIMIT_EXCEEDED,
            "Snippet title exceeds the ${limits.maxTitleCodePoints}-character limit."
        )

        // Code-point counting treats a surrogate pair as one character, so emoji count once toward
        // maxBodyCodePoints.
        val bodyCodes = StorageLimits.unicodeCodePointCount(newContent)
        val oldBodyCodes = oldContent?.let { StorageLimits.unicodeCodePointCount(it) } ?: 0
        if (bodyCodes > limits.maxBodyCodePoints &&
            (oldBodyCodes <= limits.maxBodyCodePoints || bodyCodes > oldBodyCodes)
        ) return StorageOperationResult.Failure(
            StorageFailureReason.SIZE_LIMIT_EXCEEDED,
            "This snippet exceeds the supported size limit."
        )

        // Checked separately from code points, because multibyte characters can pass the character
        // limit but exceed maxBodyUtf8Bytes.
        val bodyBytes = StorageLimits.utf8ByteCount(newContent)
        val oldBodyBytes = oldContent?.let { StorageLimits.utf8ByteCount(it) } ?: 0
        if (bodyBytes > limits.maxBodyUtf8Bytes &&
            (oldBodyBytes <= limits.maxBodyUtf8Bytes || bodyBytes > oldBodyBytes)
        ) return StorageOperationResult.Failure(
            StorageFailureReason.SIZE_LIMIT_EXCEEDED,
            "This snippet exceeds the supported size limit."
        )
        return null
    }

    // Returns null only when writes may proceed; every mutating *Result method except reset and
    // the two delegating ones calls this first.
    private fun checkWritableState(): StorageOperationResult.Failure? {
        return when (_loadState.value) {
            StorageLoadState.LOADING -> StorageOperationResult.Failure(
                StorageFailureReason.NOT_INITIALIZED,
                "QuickText snippets are still loading. Please try again in a moment."
            )
            StorageLoadState.RECOVERY_REQUIRED -> StorageOperationResult.Failure(
                StorageFailureReason.RECOVERY_REQUIRED,
                "Saved QuickText storage could not be read. Review recovery options in Settings."
            )
            StorageLoadState.UNAVAILABLE_ENCRYPTION -> StorageOperationResult.Failure(
                StorageFailureReason.ENCRYPTION_UNAVAILABLE,
                "Encrypted storage is unavailable. Your existing snippets have been preserved."
            )
            // Storage availability is checked again on every write, since READY may have been set
            // while the keystore still worked.
            StorageLoadState.READY -> {
                if (storage.isAvailable) null
                else {
                    // Side effect: a failed check downgrades the published state, so the UI sees
                    // UNAVAILABLE_ENCRYPTION before any write is attempted.
                    _loadState.value = StorageLoadState.UNAVAILABLE_ENCRYPTION
                    StorageOperationResult.Failure(
                        StorageFailureReason.ENCRYPTION_UNAVAILABLE,
                        "Encrypted storage is unavailable. Your existing snippets have been preserved."
                    )
                }
            }
        }
    }

    // Returns null instead of throwing, and callers turn that into SERIALIZATION_FAILED with state
    // unchanged.
    private fun trySerialize(cats: List<QuickTextCategory>, list: List<QuickTextSnippet>): String? {
        return try {
            // When a serializer is injected it receives only the snippet list and cats is not
            // passed to it; otherwise the QT2 encoder writes both.
            serializer?.invoke(list) ?: encodeV2(cats, list)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Commits a complete proposed QuickText state to encrypted storage. Only after
     * [SecureStorage.writeEncryptedAtomic] returns success do the snippets and
     * categories change. On failure, the stored file and the in-memory snippets
     * and categories are left untouched; only the error message (and, when
     * encryption is unavailable, the load state) is updated.
     */
    private fun commitProposedState(
        proposedCats: List<QuickTextCategory>,
        proposedSnippets: List<QuickTextSnippet>,
        encoded: String
    ): StorageOperationResult<Unit> {
        // Called only while stateLock is held, so no other mutation can publish between the write
        // and the StateFlow updates.
        return when (val result = storage.writeEncryptedAtomic(STORAGE_FILE, encoded)) {
            is StorageOperationResult.Success -> {
                customCategories = proposedCats
                // Customs are sorted by orderIndex before publishing, while the list kept in
                // customCategories stays in proposal order.
                _categories.value = QuickTextCategory.BUILT_IN +
                    proposedCats.sortedBy { it.orderIndex }
                _snippets.value = proposedSnippets
                _loadState.value = StorageLoadState.READY
                _lastErrorMessage.value = null
                StorageOperationResult.Success(Unit)
            }
            is StorageOperationResult.Failure -> {
                // Only encryption loss changes the load state, which blocks later writes. Other
                // write failures leave the state READY so the user can retry.
                if (result.reason == StorageFailureReason.ENCRYPTION_UNAVAILABLE) {
                    _loadState.value = StorageLoadState.UNAVAILABLE_ENCRYPTION
                }
                _lastErrorMessage.value = result.userMessage
                result
            }
        }
    }

    /** Replaces a successful result with [value] and [message]; failures pass through. */
    private fun <T> StorageOperationResult<Unit>.withSuccess(
        value: T,
        message: String
    ): StorageOperationResult<T> = when (this) {
        is StorageOperationResult.Success -> StorageOperationResult.Success(
            value,
            message
        )
        is StorageOperationResult.Failure -> this
    }

    // Every branch sets all five fields, so no branch can leave categories from one read mixed
    // with snippets from another.
    private fun loadFromStorageInternal() {
        // NotFound is the only branch that treats missing data as an empty, writable repository.
        when (val read = storage.readDecryptedDetailed(STORAGE_FILE)) {
            is SecureReadResult.NotFound -> {
                customCategories = emptyList()
                _categories.value = QuickTextCategory.BUILT_IN
                _snippets.value = emptyList()
                _loadState.value = if (storage.isAvailable) {
                    StorageLoadState.READY
                } else {
                    StorageLoadState.UNAVAILABLE_ENCRYPTION
                }
                _lastErrorMessage.value = null
            }
            is SecureReadResult.EncryptionUnavailable -> {
                customCategories = emptyList()
                _categories.value = QuickTextCategory.BUILT_IN
                _snippets.value = emptyList()
                _loadState.value = StorageLoadState.UNAVAILABLE_ENCRYPTION
                _lastErrorMessage.value = "Android Keystore encryption is unavailable."
            }
            is SecureReadResult.CorruptedOrUnreadable -> {
                customCategories = emptyList()
                _categories.value = QuickTextCategory.BUILT_IN
                _snippets.value = emptyList()
                _loadState.value = StorageLoadState.RECOVERY_REQUIRED
                _lastErrorMessage.value = "Saved QuickText snippets could not be decrypted or parsed. Your existing file was preserved."
            }
            is SecureReadResult.Success -> {
                val content = read.plaintext
                // The header decides the format: QT2 is parsed strictly, an "R1" header is
                // migrated, and anything else needs recovery.
                if (content.startsWith(SCHEMA_V2_HEADER)) {
                    // A null result means at least one malformed record; the whole file is
                    // rejected rather than partly loaded.
                    val decoded = decodeV2Strict(content)
                    if (decoded == null) {
                        customCategories = emptyList()
                        _categories.value = QuickTextCategory.BUILT_IN
                        _snippets.value = emptyList()
                        _loadState.value = StorageLoadState.RECOVERY_REQUIRED
                        _lastErrorMessage.value =
                            "Saved QuickText v2 data was unreadable. Your existing file was preserved."
                    } else {
                        // Built-in and duplicate category records were already dropped during
                        // decoding.
                        customCategories = decoded.first
                        _categories.value = QuickTextCategory.BUILT_IN +
                            decoded.first.sortedBy { it.orderIndex }
                        // Snippets are published in orderIndex order whatever their record order
                        // in the file.
                        _snippets.value = decoded.second.sortedBy { it.orderIndex }
                        _loadState.value = StorageLoadState.READY
                        _lastErrorMessage.value = null
                    }
                } else if (content.startsWith("R1\n")) {
                    // Legacy records hold ID, title, content and an optional order, with no
                    // category, pin or time fields.
                    val decoded = LocalRecordCodec.decodeRecordsStrict(content)
                    if (decoded == null) {
                        customCategories = emptyList()
                        _categories.value = QuickTextCategory.BUILT_IN
                        _snippets.value = emptyList()
                        _loadState.value = StorageLoadState.RECOVERY_REQUIRED
                        _lastErrorMessage.value = "Saved QuickText format was unreadable. Your existing file was preserved."
                    } else {
                        // Malformed legacy records are dropped one by one instead of failing the
                        // load. The order falls back to the record's position, and snippets get
                        // "gen", unpinned, and zero timestamps.
                        val migrated = decoded.mapIndexedNotNull { index, record ->
                            if (record.size >= 3 && record[0].isNotBlank() && record[1].isNotBlank() && record[2].isNotEmpty()) {
                                QuickTextSnippet(
                                    id = record[0],
                                    title = record[1],
                                    content = record[2],
                                    orderIndex = record.getOrNull(3)?.toIntOrNull() ?: index,
                                    categoryId = "gen",
                                    isPinned = false,
                                    createdAtMs = 0L,
                                    updatedAtMs = 0L
                                )
                            } else null
                        }.sortedBy { it.orderIndex }

                        // The migrated data is written back as QT2 only with the built-in encoder,
                        // so later loads take the QT2 path.
                        if (serializer == null) {
                            // Migration writes no category records, since legacy data has none.
                            val v2Encoded = encodeV2(emptyList(), migrated)
                            when (storage.writeEncryptedAtomic(STORAGE_FILE, v2Encoded)) {
                                is StorageOperationResult.Success -> {
                                    customCategories = emptyList()
                                    _categories.value = QuickTextCategory.BUILT_IN
                                    _snippets.value = migrated
                                    _loadState.value = StorageLoadState.READY
                                    _lastErrorMessage.value = null
                                }
                                is StorageOperationResult.Failure -> {
                                    // Migration write failed! DO NOT overwrite. Block writes and preserve old file.
                                    customCategories = emptyList()
                                    _categories.value = QuickTextCategory.BUILT_IN
                                    _snippets.value = emptyList()
                                    _loadState.value = StorageLoadState.RECOVERY_REQUIRED
                                    _lastErrorMessage.value =
                                        "Legacy QuickText migration could not be saved. Your original encrypted data was preserved."
                                }
                            }
                        } else {
                            // With an injected serializer the migrated list is used in memory
                            // only, and the legacy file stays as it is until the next commit.
                            customCategories = emptyList()
                            _categories.value = QuickTextCategory.BUILT_IN
                            _snippets.value = migrated
                            _loadState.value = StorageLoadState.READY
                            _lastErrorMessage.value = null
                        }
                    }
                } else {
                    // Unknown content is left in the file, and RECOVERY_REQUIRED blocks writes
                    // until reset or reload.
                    customCategories = emptyList()
                    _categories.value = QuickTextCategory.BUILT_IN
                    _snippets.value = emptyList()
                    _loadState.value = StorageLoadState.RECOVERY_REQUIRED
                    _lastErrorMessage.value = "Saved QuickText format was unreadable. Your existing file was preserved."
                }
            }
        }
    }

    // Shared constants, the process-wide instance, and the QT2 encoder and decoder.
    companion object {
        const val STORAGE_FILE = "quicktext_snippets.enc"
        /**
         * Written by encodeV2 and required by decodeV2Strict; any other prefix routes the load to
         * the legacy or recovery branches.
         */
        const val SCHEMA_V2_HEADER = "QT2\n"
        private const val TAG_CATEGORY = "C"
        private const val TAG_SNIPPET = "S"

        @Volatile
        private var INSTANCE: QuickTextRepository? = null

        /**
         * The application context is used, so the singleton does not hold an Activity.
         */
        fun getInstance(context: Context): QuickTextRepository {
            // Double-checked locking: only the first callers take the monitor, and the inner check
            // stops a second construction if two threads race.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: QuickTextRepository(
                    AndroidKeystoreSecureStorage(context.applicationContext),
                    Dispatchers.IO,
                    loadImmediately = false
                ).also { INSTANCE = it }
            }
        }

        /**
         * Dashes are removed and 16 hex characters kept, giving 64 random bits.
         */
        private fun newCompactId(): String {
            return UUID.randomUUID().toString().replace("-", "").take(16)
        }

        /**
         * Writes the legacy four-field layout (ID, title, content, order) with no header. The load
         * path only recognizes legacy text that starts with "R1", so this output is parsed there
         * only if LocalRecordCodec.encodeRecords writes that prefix.
         */
        internal fun defaultSerialize(list: List<QuickTextSnippet>): String {
            val records = list.map { snippet ->
                listOf(snippet.id, snippet.title, snippet.content, snippet.orderIndex.toString())
            }
            return LocalRecordCodec.encodeRecords(records)
        }

        /**
         * Writes category records first, then one snippet record per item, each a list of string
         * fields passed to LocalRecordCodec.
         */
        internal fun encodeV2(
            customCategories: List<QuickTextCategory>,
            snippets: List<QuickTextSnippet>
        ): String {
            val records = ArrayList<List<String>>(customCategories.size + snippets.size)
            for (cat in customCategories) {
                records.add(listOf(TAG_CATEGORY, cat.id, cat.name, cat.orderIndex.toString()))
            }
            for (s in snippets) {
                // Timestamps are written in base 36 to save space; for example, 1000 ms becomes
                // "rs", and 0 or a negative value is written as empty.
                val created = if (s.createdAtMs > 0) s.createdAtMs.toString(36) else ""
                // An updated time equal to the created time is left empty, and decodeV2Strict
                // restores it by copying createdAtMs.
                val updated = if (s.updatedAtMs > 0 && s.updatedAtMs != s.createdAtMs) {
                    s.updatedAtMs.toString(36)
                } else {
                    ""
                }
                // Nine fields in a fixed order. The default category "gen" is written as empty and
                // pin as "0" or "1"; decodeV2Strict checks exactly this layout.
                records.add(listOf(
                    TAG_SNIPPET,
                    s.id,
                    s.title,
                    s.content,
                    s.orderIndex.toString(),
                    if (s.categoryId != "gen") s.categoryId else "",
                    if (s.isPinned) "1" else "0",
                    created,
                    updated
                ))
            }
            // The header is passed to the codec so that decodeV2Strict can check it when reading.
            return LocalRecordCodec.encodeRecordsWithHeader(SCHEMA_V2_HEADER, records)
        }

        /**
         * All or nothing: a wrong field count, bad number, bad pin token, blank ID or title, empty
         * content or unknown tag makes the whole result null.
         */
        internal fun decodeV2Strict(raw: String): Pair<List<QuickTextCategory>, List<QuickTextSnippet>>? {
            val records = LocalRecordCodec.decodeRecordsStrictWithHeader(raw, SCHEMA_V2_HEADER)
                ?: return null
            val cats = ArrayList<QuickTextCategory>()
            val snips = ArrayList<QuickTextSnippet>()
            val seenCategoryIds = mutableSetOf<String>()
            // Seeded with built-in IDs so that a stored record using a built-in ID is ignored and
            // cannot add a second category with that ID.
            seenCategoryIds.addAll(QuickTextCategory.BUILT_IN_IDS)

            for (record in records) {
                // An empty record cannot be given a tag, so the file counts as malformed.
                if (record.isEmpty()) return null
                when (record[0]) {
                    TAG_CATEGORY -> {
                        // Category records are exactly tag, ID, name and order.
                        if (record.size != 4) return null
                        val id = record[1]
                        val name = record[2]
                        val orderIndex = record[3].toIntOrNull() ?: return null
                        if (id.isBlank() || name.isBlank()) return null
                        // Built-in and duplicate IDs are skipped
                        if (id !in QuickTextCategory.BUILT_IN_IDS && seenCategoryIds.add(id)) {
                            // The first record for an ID wins; later duplicates are dropped
                            // without failing the decode.
                            cats.add(QuickTextCategory(id, name, isBuiltIn = false, orderIndex))
                        }
                    }
                    TAG_SNIPPET -> {
                        // Snippet records must have exactly the nine fields that encodeV2 writes.
                        if (record.size != 9) return null
                        val id = record[1]
                        val title = record[2]
                        val content = record[3]
                        val orderIndex = record[4].toIntOrNull() ?: return null
                        // An empty category field means "gen", the reverse of how encodeV2 stores
                        // the default.
                        val categoryId = record[5].ifBlank { "gen" }
                        val isPinnedToken = record[6]
                        // Only "0" and "1" are accepted, so a damaged pin field fails the decode
                        // rather than being guessed.
                        if (isPinnedToken != "0" && isPinnedToken != "1") return null
                        val isPinned = isPinnedToken == "1"
                        // An empty field means 0, but text that is not valid base 36 rejects the
                        // file.
                        val createdAtMs = if (record[7].isEmpty()) 0L else record[7].toLongOrNull(36) ?: return null
                        // An empty updated field inherits createdAtMs, reversing the omission made
                        // in encodeV2.
                        val updatedAtMs = if (record[8].isEmpty()) createdAtMs else record[8].toLongOrNull(36) ?: return null

                        // These are the same rules the create and update methods apply, so decoded
                        // snippets meet the same invariants as saved ones.
                        if (id.isBlank() || title.isBlank()) return null
                        if (content.isEmpty()) return null

                        snips.add(QuickTextSnippet(id, title, content, orderIndex, categoryId, isPinned, createdAtMs, updatedAtMs))
                    }
                    else -> return null
                }
            }

            // Second pass: snippets referencing unknown categories fall back to General
            val allCategoryIds = QuickTextCategory.BUILT_IN_IDS + cats.map { it.id }
            // Categories are resolved after all records are read, so a snippet can reference a
            // category record that appears later in the file. Unknown references become "gen".
            val resolvedSnips = snips.map { s ->
                if (s.categoryId !in allCategoryIds) {
                    s.copy(categoryId = "gen")
                } else s
            }

            return cats to resolvedSnips
        }

    }
}
