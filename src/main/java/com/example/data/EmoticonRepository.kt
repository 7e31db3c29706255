package com.example.data

import android.content.Context
import android.content.SharedPreferences
import com.example.ime.core.UnicodeTextProcessor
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
 * Thread-safe repository for local-only recents, favorites, and Emoji Center
 * browsing state. Recent/favorite values are preserved exactly as Unicode text
 * and are never transmitted over the network.
 */
class EmoticonRepository(
    private val prefsProvider: () -> SharedPreferences?,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    // `true` loads synchronously during construction; `false` starts the
    // load on [ioDispatcher] (used by getInstance).
    private val loadImmediately: Boolean = true,
    /**
     * Injectable so JVM tests don't need the Android framework. Production
     * wiring defaults to [CachedAndroidGlyphChecker].
     */
    private val glyphChecker: EmojiGlyphSupportChecker = CachedAndroidGlyphChecker(),
) {
    /**
     * Convenience constructor — synchronous load, default
     * [AlwaysValidUtf16GlyphChecker].
     */
    constructor(prefs: SharedPreferences? = null) : this(
        prefsProvider = { prefs },
        loadImmediately = true,
        glyphChecker = AlwaysValidUtf16GlyphChecker,
    )

    @Volatile
    private var initialized = false

    // SharedPreferences resolved once from `prefsProvider` on load so every
    // mutation targets the same file. Updated under [stateLock].
    @Volatile
    private var resolvedPrefs: SharedPreferences? = null

    private val repoScope = CoroutineScope(SupervisorJob() + ioDispatcher)

    /**
     * Atomic-check-then-commit invariant to keep the in-memory flows and the
     * `SharedPreferences` mirror consistent even when the async warm-up
     * coroutine races a synchronous caller. Every mutating method takes this
     * lock for the duration of limit-check + commit + state-update.
     */
    private val stateLock = Any()

    /**
     * Mutation gate for async writes: serialises suspend-based mutations so
     * they commit in the order they acquire the lock.
     */
    private val mutationMutex = Mutex()

    private val _recents = MutableStateFlow<List<String>>(emptyList())
    val recents: StateFlow<List<String>> = _recents.asStateFlow()

    private val _favorites = MutableStateFlow<List<String>>(emptyList())
    val favorites: StateFlow<List<String>> = _favorites.asStateFlow()

    private val _browseState = MutableStateFlow(PersistedEmojiBrowseState())
    val browseState: StateFlow<PersistedEmojiBrowseState> = _browseState.asStateFlow()

    /**
     * Renderability-filtered curated category lists, computed once per
     * category. Guarded by synchronized(filteredCategoryCache).
     */
    private val filteredCategoryCache = HashMap<EmoticonCategory, List<EmojiCatalogEntry>>()

    init {
        // Synchronous load when requested; otherwise the load runs off-thread
        // and synchronous mutations report NOT_INITIALIZED until it lands.
        if (loadImmediately) {
            loadFromPrefsInternal()
        } else {
            ensureInitializedAsync()
        }
    }

    /**
     * Kicks off SharedPreferences load on [ioDispatcher] if not yet run.
     * Skips when already initialized. Safe to call from any thread.
     */
    fun ensureInitializedAsync() {
        if (initialized) return
        repoScope.launch {
            mutationMutex.withLock {
                if (!initialized) loadFromPrefsInternal()
            }
            // Warm the renderability cache off the main thread.
            if (glyphChecker is CachedAndroidGlyphChecker) {
                glyphChecker.warmCache(EmojiCatalog.getAllEntries())
            }
        }
    }

    fun itemsFor(category: EmoticonCategory, isPasswordContext: Boolean): List<String> =
        entriesFor(category, isPasswordContext).map { it.sequence }

    /**
     * @return ordered entries for the category panel.
     *
     * - Privacy-restricted contexts return an empty list for user lists.
     * - Curated emoji categories are filtered by [EmojiGlyphSupportChecker.isRenderable]
     *   so unsupported glyphs never appear as tofu; the filtered list is cached
     *   per category.
     * - [EmoticonCategory.RECENT] / [EmoticonCategory.FAVORITES] pass through user
     *   values untouched.
     */
    fun entriesFor(
        category: EmoticonCategory,
        privacyRestricted: Boolean,
    ): List<EmojiCatalogEntry> = when (category) {
        EmoticonCategory.RECENT -> if (privacyRestricted) emptyList() else
            _recents.value.mapIndexed { idx, seq ->
                EmojiCatalog.buildUserListEntry(EmoticonCategory.RECENT, seq, idx)
            }
        EmoticonCategory.FAVORITES -> if (privacyRestricted) emptyList() else
            _favorites.value.mapIndexed { idx, seq ->
                EmojiCatalog.buildUserListEntry(EmoticonCategory.FAVORITES, seq, idx)
            }
        EmoticonCategory.FACES_PEOPLE,
        EmoticonCategory.IPTV_SYMBOLS,
        EmoticonCategory.SPORTS_MORE,
        EmoticonCategory.FLAGS,
        -> {
            synchronized(filteredCategoryCache) {
                filteredCategoryCache[category]
                    ?: EmojiCatalog.entriesForCategory(category)
                        .filter { glyphChecker.isRenderable(it.sequence) }
                        .also { filteredCategoryCache[category] = it }
            }
        }
    }

    /** Test + UI convenience: whether [sequence] survives the renderability filter. */
    fun isSequenceRenderableOnDevice(sequence: String): Boolean =
        glyphChecker.isRenderable(sequence)

    /**
     * Records an inserted emoji as recent, preserving order and uniqueness.
     * Blocked in password contexts: a password insertion never leaves
     * behind any user-visible history. Synchronous; main-thread callers
     * should prefer [recordRecentAsync].
     */
    fun recordRecent(value: String, isPasswordContext: Boolean): Boolean =
        recordRecentResult(value, isPasswordContext).isSuccess

    /**
     * Main-thread entry: wraps [recordRecentResult] in `withContext(ioDispatcher)`
     * so the commit + SharedPreferences flush never blocks the UI thread.
     * Mutually serialised via [stateLock] and [mutationMutex].
     */
    suspend fun recordRecentAsync(value: String, isPasswordContext: Boolean): StorageOperationResult<Unit> = withContext(ioDispatcher) {
        mutationMutex.withLock {
            if (!initialized) loadFromPrefsInternal()
            recordRecentResult(value, isPasswordContext)
        }
    }

    fun recordRecentResult(value: String, isPasswordContext: Boolean): StorageOperationResult<Unit> = synchronized(stateLock) {
        if (isPasswordContext) {
            StorageOperationResult.Failure(StorageFailureReason.PRIVACY_BLOCKED, "Emoji history is disabled in protected contexts.")
        } else if (value.isBlank() || !UnicodeTextProcessor.isValidUtf16(value)) {
            StorageOperationResult.Failure(StorageFailureReason.VALIDATION_ERROR, "Invalid emoji value.")
        } else if (!initialized) {
            StorageOperationResult.Failure(StorageFailureReason.NOT_INITIALIZED, "Emoji storage is still loading.")
        } else {
            val next = (listOf(value) + _recents.value.filterNot { it == value })
                .take(MAX_RECENTS)
            if (!commitList(KEY_RECENTS, next)) {
                StorageOperationResult.Failure(StorageFailureReason.PERSISTENCE_FAILED, "Could not save recent emojis.")
            } else {
                _recents.value = next
                StorageOperationResult.Success(Unit)
            }
        }
    }

    /**
     * Toggles a favorite. Returns whether the toggle succeeded.
     * Synchronous; main-thread callers should prefer [toggleFavoriteAsync].
     */
    fun toggleFavorite(value: String): Boolean = toggleFavoriteResult(value).isSuccess

    /**
     * Main-thread entry: wraps [toggleFavoriteResult] in `withContext(ioDispatcher)`
     * so the commit + SharedPreferences flush never blocks the UI thread.
     */
    suspend fun toggleFavoriteAsync(value: String, privacyRestricted: Boolean = false): StorageOperationResult<Boolean> = withContext(ioDispatcher) {
        mutationMutex.withLock {
            if (!initialized) loadFromPrefsInternal()
            toggleFavoriteResult(value, privacyRestricted)
        }
    }

    fun toggleFavoriteResult(value: String, privacyRestricted: Boolean = false): StorageOperationResult<Boolean> = synchronized(stateLock) {
        if (privacyRestricted) {
            StorageOperationResult.Failure(StorageFailureReason.PRIVACY_BLOCKED, "Favorites cannot be modified in protected contexts.")
        } else if (value.isBlank() || !UnicodeTextProcessor.isValidUtf16(value)) {
            StorageOperationResult.Failure(StorageFailureReason.VALIDATION_ERROR, "Invalid emoji value.")
        } else if (!initialized) {
            StorageOperationResult.Failure(StorageFailureReason.NOT_INITIALIZED, "Emoji storage is still loading.")
        } else {
            val current = _favorites.value
            val adding = value !in current
            if (adding && current.size >= MAX_FAVORITES) {
                StorageOperationResult.Failure(
                    StorageFailureReason.CAPACITY_LIMIT_REACHED,
                    "Favorites limit reached ($MAX_FAVORITES). Remove a favorite before adding another."
                )
            } else {
                val next = if (adding) listOf(value) + current else current.filterNot { it == value }

                if (!commitList(KEY_FAVORITES, next)) {
                    StorageOperationResult.Failure(StorageFailureReason.PERSISTENCE_FAILED, "Could not save favorite emojis.")
                } else {
                    _favorites.value = next
                    StorageOperationResult.Success(adding, if (adding) "Added to Favorites" else "Removed from Favorites")
                }
            }
        }
    }

    fun isFavorite(value: String): Boolean = value in _favorites.value

    /** Persist Emoji Center's last selected category and focused item. */
    suspend fun saveBrowseStateAsync(
        state: PersistedEmojiBrowseState,
        privacyRestricted: Boolean,
    ): StorageOperationResult<Unit> = withContext(ioDispatcher) {
        mutationMutex.withLock {
            if (!initialized) loadFromPrefsInternal()
            saveBrowseStateResult(state, privacyRestricted)
        }
    }

    fun saveBrowseStateResult(
        state: PersistedEmojiBrowseState,
        privacyRestricted: Boolean,
    ): StorageOperationResult<Unit> = synchronized(stateLock) {
        if (privacyRestricted) {
            StorageOperationResult.Failure(StorageFailureReason.PRIVACY_BLOCKED, "Browsing history is not saved in protected contexts.")
        } else if (!initialized) {
            StorageOperationResult.Failure(StorageFailureReason.NOT_INITIALIZED, "Emoji storage is still loading.")
        } else {
            val requestedCategory = state.lastSelectedCategory
            val category = if (
                requestedCategory.isPrimaryBrowseCategory ||
                requestedCategory == EmoticonCategory.FAVORITES ||
                requestedCategory == EmoticonCategory.RECENT
            ) requestedCategory else EmoticonCategory.FACES_PEOPLE
            val encoded = state.focusedEntryIdByCategory
                .filterKeys { it.isPrimaryBrowseCategory }
                .filterValues { it.isNotBlank() }
                .map { (category, id) -> "${category.name}=$id" }
            // `commit()` returns success/failure directly; `apply()` can keep
            // the in-memory state updated while disk persistence fails.
            val committed = runCatching {
                resolvedPrefs?.edit()
                    ?.putString(KEY_LAST_CATEGORY, category.name)
                    ?.putString(KEY_CATEGORY_FOCUS_MAP, LocalRecordCodec.encodeStringList(encoded))
                    ?.commit()
                    ?: true
            }.getOrDefault(false)
            if (!committed) {
                StorageOperationResult.Failure(StorageFailureReason.PERSISTENCE_FAILED, "Could not save Emoji Center browsing state.")
            } else {
                _browseState.value = state.copy(lastSelectedCategory = category)
                StorageOperationResult.Success(Unit)
            }
        }
    }

    private fun loadFromPrefsInternal() {
        synchronized(stateLock) {
            // Stabilise the prefs binding so every subsequent mutation
            // commits to the same file. The provider is allowed to return
            // null or fail — this is a valid in-memory-only state.
            val prefs = runCatching { prefsProvider() }.getOrNull()
            resolvedPrefs = prefs

            _recents.value = loadList(prefs, KEY_RECENTS)
                .filter { it.isNotBlank() && UnicodeTextProcessor.isValidUtf16(it) }
                .distinct()
            _favorites.value = loadList(prefs, KEY_FAVORITES)
                .filter { it.isNotBlank() && UnicodeTextProcessor.isValidUtf16(it) }
                .distinct()
            _browseState.value = loadBrowseState(prefs)
            initialized = true
        }
    }

    private fun loadBrowseState(prefs: SharedPreferences?): PersistedEmojiBrowseState {
        if (prefs == null) return PersistedEmojiBrowseState()
        val category = runCatching {
            EmoticonCategory.fromString(prefs.getString(KEY_LAST_CATEGORY, null))
        }.getOrNull()
            ?: EmoticonCategory.FACES_PEOPLE
        val focusMap = loadList(prefs, KEY_CATEGORY_FOCUS_MAP).mapNotNull { serialized ->
            val separator = serialized.indexOf('=')
            if (separator <= 0 || separator == serialized.lastIndex) return@mapNotNull null
            val target = EmoticonCategory.fromString(serialized.take(separator))
            val id = serialized.substring(separator + 1)
            if (target?.isPrimaryBrowseCategory != true || id.isBlank()) null else target to id
        }.toMap()
        return PersistedEmojiBrowseState(category, focusMap)
    }

    private fun loadList(prefs: SharedPreferences?, key: String): List<String> {
        val raw = runCatching { prefs?.getString(key, null) }.getOrNull()
            ?: return emptyList()
        return LocalRecordCodec.decodeStringList(raw) ?: emptyList()
    }

    private fun commitList(key: String, values: List<String>): Boolean = runCatching {
        resolvedPrefs?.edit()?.putString(key, LocalRecordCodec.encodeStringList(values))?.commit() ?: true
    }.getOrDefault(false)

    companion object {
        const val PREFS_NAME = "tivikeys_emoticons"
        const val KEY_RECENTS = "recents"
        const val MAX_RECENTS = 60
        const val KEY_FAVORITES = "favorites"
        const val MAX_FAVORITES = 120
        private const val KEY_LAST_CATEGORY = "emoji_last_category"
        private const val KEY_CATEGORY_FOCUS_MAP = "emoji_category_focus_map"

        @Volatile
        private var INSTANCE: EmoticonRepository? = null

        /**
         * Application-scoped singleton. Runs SharedPreferences loading on
         * [Dispatchers.IO] so the first call from the IME main thread cannot
         * block. Async mutations that run before the warm-up lands perform
         * the load themselves.
         */
        fun getInstance(context: Context): EmoticonRepository {
            return INSTANCE ?: synchronized(this) {
                val appCtx = context.applicationContext
                INSTANCE ?: EmoticonRepository(
                    prefsProvider = {
                        appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    },
                    ioDispatcher = Dispatchers.IO,
                    loadImmediately = false,
                    glyphChecker = CachedAndroidGlyphChecker(),
                ).also { INSTANCE = it }
            }
        }
    }
}
