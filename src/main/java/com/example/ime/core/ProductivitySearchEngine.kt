/*
 * Builds the filtered, sorted list of clipboard entries and quick-text snippets for each
 * productivity tab. It also supplies the action menu for an item and a key for saving browse
 * position. buildListModel and buildListModelAsync both hand their work to buildItems. buildItems
 * caps and trims the query, picks and filters sources according to the tab and the browse
 * permissions, converts each survivor to a ProductivityListItem, then passes the combined list to
 * sortItems. The object keeps no mutable state, so its functions can be called in any order and
 * from any thread.
 */
package com.example.ime.core

import com.example.data.ClipboardEntry
import com.example.data.ClipboardTab
import com.example.data.ProductivitySortOrder
import com.example.data.QuickTextCategory
import com.example.data.QuickTextSnippet
import com.example.data.StorageLimits
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProductivitySearchEngine {

    private const val MAX_QUERY_LEN = StorageLimits.MAX_PRODUCTIVITY_SEARCH_QUERY_LENGTH

    /**
     * Caps the query length without trimming it; take returns the whole string when it is shorter
     * than the cap. buildItems trims only after this, so leading spaces count toward the cap.
     */
    fun sanitizeQuery(raw: String): String = raw.take(MAX_QUERY_LEN)

    fun buildListModel(
        tab: ClipboardTab,
        clipboardEntries: List<ClipboardEntry>,
        snippets: List<QuickTextSnippet>,
        categories: List<QuickTextCategory>,
        selectedCategoryId: String,
        pinnedOnlyFilter: Boolean,
        searchQuery: String,
        sortOrder: ProductivitySortOrder,
        allowClipboardBrowse: Boolean,
        allowQuickTextBrowse: Boolean
    ): ProductivityListModel {
        val built = buildItems(
            tab = tab,
            clipboardEntries = clipboardEntries,
            snippets = snippets,
            categories = categories,
            selectedCategoryId = selectedCategoryId,
            pinnedOnlyFilter = pinnedOnlyFilter,
            searchQuery = searchQuery,
            sortOrder = sortOrder,
            allowClipboardBrowse = allowClipboardBrowse,
            allowQuickTextBrowse = allowQuickTextBrowse
        )
        return ProductivityListModel(items = built)
    }

    /**
     * Runs the same synchronous build on Dispatchers.Default, so filtering and sorting long lists
     * stays off the caller's thread; its result equals that of buildListModel.
     */
    suspend fun buildListModelAsync(
        tab: ClipboardTab,
        clipboardEntries: List<ClipboardEntry>,
        snippets: List<QuickTextSnippet>,
        categories: List<QuickTextCategory>,
        selectedCategoryId: String,
        pinnedOnlyFilter: Boolean,
        searchQuery: String,
        sortOrder: ProductivitySortOrder,
        allowClipboardBrowse: Boolean,
        allowQuickTextBrowse: Boolean
    ): ProductivityListModel = withContext(Dispatchers.Default) {
        buildListModel(
            tab = tab,
            clipboardEntries = clipboardEntries,
            snippets = snippets,
            categories = categories,
            selectedCategoryId = selectedCategoryId,
            pinnedOnlyFilter = pinnedOnlyFilter,
            searchQuery = searchQuery,
            sortOrder = sortOrder,
            allowClipboardBrowse = allowClipboardBrowse,
            allowQuickTextBrowse = allowQuickTextBrowse
        )
    }

    fun buildItems(
        tab: ClipboardTab,
        clipboardEntries: List<ClipboardEntry>,
        snippets: List<QuickTextSnippet>,
        categories: List<QuickTextCategory>,
        selectedCategoryId: String,
        pinnedOnlyFilter: Boolean,
        searchQuery: String,
        sortOrder: ProductivitySortOrder,
        allowClipboardBrowse: Boolean,
        allowQuickTextBrowse: Boolean
    ): List<ProductivityListItem> {
        // Trimming after the cap means a query of only whitespace becomes empty, and then every
        // match function below accepts every item.
        val q = sanitizeQuery(searchQuery).trim()
        // If two categories share an id, associate keeps the name of the last one.
        val catNames = categories.associate { it.id to it.name }

        // Matching is a case-insensitive substring test on the title, the content or the category
        // name. A snippet whose categoryId has no entry in categories is matched against
        // "General", so the query "gen" finds it.
        fun snippetMatch(s: QuickTextSnippet): Boolean {
            if (q.isEmpty()) return true
            return s.title.contains(q, true) ||
                s.content.contains(q, true) ||
                (catNames[s.categoryId] ?: "General").contains(q, true)
        }

        // Unlike snippetMatch, this also applies pinnedOnlyFilter, and does so before the query
        // check. So even an empty query drops unpinned entries while the filter is on.
        fun clipMatch(c: ClipboardEntry): Boolean {
            if (pinnedOnlyFilter && !c.isPinned) return false
            if (q.isEmpty()) return true
            return c.content.contains(q, true) ||
                c.textType.badgeLabel.contains(q, true)
        }

        val raw = when (tab) {
            ClipboardTab.RECENT -> {
                if (!allowClipboardBrowse) emptyList()
                else clipboardEntries
                    .filter { clipMatch(it) }
                    .map(::toClipboardItem)
            }
            ClipboardTab.PINNED -> {
                val fromClip = if (allowClipboardBrowse) {
                    // This tab always requires pinned entries, whatever pinnedOnlyFilter says. It
                    // repeats the query test inline instead of calling clipMatch.
                    clipboardEntries
                        .filter { it.isPinned && (q.isEmpty() || it.content.contains(q, true) || it.textType.badgeLabel.contains(q, true)) }
                        .map(::toClipboardItem)
                } else {
                    emptyList()
                }
                val fromQt = if (allowQuickTextBrowse) {
                    snippets
                        .filter { it.isPinned && snippetMatch(it) }
                        .map { toQuickTextItem(catNames, it) }
                } else {
                    emptyList()
                }
                // Quick text comes before clipboard here, while ALL puts clipboard first. Because
                // sortedWith is stable, this order survives only among items whose sort keys all
                // tie.
                fromQt + fromClip
            }
            ClipboardTab.ALL -> {
                val fromClip = if (allowClipboardBrowse) {
                    clipboardEntries.filter(::clipMatch).map(::toClipboardItem)
                } else {
                    emptyList()
                }
                val fromQt = if (allowQuickTextBrowse) {
                    snippets
                        .filter { (!pinnedOnlyFilter || it.isPinned) && snippetMatch(it) }
                        .map { toQuickTextItem(catNames, it) }
                } else {
                    emptyList()
                }
                fromClip + fromQt
            }
            ClipboardTab.SNIPPETS -> {
                if (!allowQuickTextBrowse) emptyList()
                else snippets
                    .filter { s ->
                        // "__all__" selects every category
                        val catOk = selectedCategoryId == "__all__" ||
                            s.categoryId == selectedCategoryId
                        // The category check runs before the pin and query checks, so snippets
                        // from other categories are skipped cheaply.
                        if (!catOk) return@filter false
                        if (pinnedOnlyFilter && !s.isPinned) return@filter false
                        snippetMatch(s)
                    }
                    .map { toQuickTextItem(catNames, it) }
            }
        }
        return sortItems(raw, tab, sortOrder)
    }

    private fun toClipboardItem(e: ClipboardEntry): ProductivityListItem {
        // A clipboard entry has no title of its own, so its bounded one-line preview serves as
        // both title and previewText.
        val preview = ProductivityListItem.makeBoundedSingleLinePreview(e.content)
        return ProductivityListItem(
            stableId = ProductivityListItem.clipboardStableId(e.id),
            rawId = e.id,
            kind = ProductivityItemKind.CLIPBOARD,
            title = preview,
            previewText = preview,
            rawContent = e.content,
            badgeLabel = e.textType.badgeLabel,
            categoryId = null,
            isPinned = e.isPinned,
            createdAtMs = e.createdAtMs,
            updatedAtMs = e.lastUsedAtMs,
            orderIndex = 0
        )
    }

    private fun toQuickTextItem(catNames: Map<String, String>, s: QuickTextSnippet): ProductivityListItem {
        // This is the same "General" fallback that snippetMatch uses, so the badge shown matches
        // the name the search looked at.
        val catName = catNames[s.categoryId] ?: "General"
        return ProductivityListItem(
            stableId = ProductivityListItem.quickTextStableId(s.id),
            rawId = s.id,
            kind = ProductivityItemKind.QUICKTEXT,
            title = s.title,
            previewText = ProductivityListItem.makeBoundedSingleLinePreview(s.content),
            rawContent = s.content,
            badgeLabel = catName,
            categoryId = s.categoryId,
            isPinned = s.isPinned,
            createdAtMs = s.createdAtMs,
            updatedAtMs = s.updatedAtMs,
            orderIndex = s.orderIndex
        )
    }

    private fun sortItems(
        items: List<ProductivityListItem>,
        tab: ClipboardTab,
        sortOrder: ProductivitySortOrder
    ): List<ProductivityListItem> {
        // Lists with zero or one item are returned unchanged, with no copy.
        if (items.size <= 1) return items
        return when (sortOrder) {
            // Pinned items first, then titles compared in lowercase. stableId breaks ties, so two
            // items both titled "Note" always keep the same relative order.
            ProductivitySortOrder.ALPHABETICAL -> items.sortedWith(
                compareByDescending<ProductivityListItem> { it.isPinned }
                    .thenBy { it.title.lowercase() }
                    .thenBy { it.stableId }
            )
            // Pinned first, then newest update, then newest creation, then ascending orderIndex.
            // Clipboard items all have orderIndex 0, so that last key never separates two of them.
            ProductivitySortOrder.RECENTLY_MODIFIED -> items.sortedWith(
                compareByDescending<ProductivityListItem> { it.isPinned }
                    .thenByDescending { it.updatedAtMs }
                    .thenByDescending { it.createdAtMs }
                    .thenBy { it.orderIndex }
            )
            ProductivitySortOrder.DEFAULT -> when (tab) {
                // The default RECENT order ignores pinning. A pinned entry last used at 100 sorts
                // after an unpinned one used at 200.
                ClipboardTab.RECENT -> items.sortedWith(
                    compareByDescending<ProductivityListItem> { it.updatedAtMs }
                        .thenByDescending { it.createdAtMs }
                )
                // Here pinning outranks time. A pinned clipboard item updated at 100 sorts above
                // an unpinned snippet updated at 200, and orderIndex breaks equal timestamps.
                ClipboardTab.PINNED, ClipboardTab.ALL -> items.sortedWith(
                    compareByDescending<ProductivityListItem> { it.isPinned }
                        .thenByDescending { it.updatedAtMs }
                        .thenBy { it.orderIndex }
                )
                // Snippets keep their manual orderIndex order within the pinned and unpinned
                // groups, with lowercase title as the tie-break.
                ClipboardTab.SNIPPETS -> items.sortedWith(
                    compareByDescending<ProductivityListItem> { it.isPinned }
                        .thenBy { it.orderIndex }
                        .thenBy { it.title.lowercase() }
                )
            }
        }
    }

    /**
     * Both menus start with INSERT and REPLACE_ALL and end with DELETE. Only clipboard items get
     * SAVE_AS_QUICKTEXT, while RENAME, CHANGE_CATEGORY and DUPLICATE exist only for quick text.
     */
    fun actionsForItem(item: ProductivityListItem): List<ProductivityEntryAction> = when (item.kind) {
        ProductivityItemKind.CLIPBOARD -> listOf(
            ProductivityEntryAction.INSERT,
            ProductivityEntryAction.REPLACE_ALL,
            ProductivityEntryAction.TOGGLE_PIN,
            ProductivityEntryAction.SAVE_AS_QUICKTEXT,
            ProductivityEntryAction.EDIT,
            ProductivityEntryAction.DELETE
        )
        ProductivityItemKind.QUICKTEXT -> listOf(
            ProductivityEntryAction.INSERT,
            ProductivityEntryAction.REPLACE_ALL,
            ProductivityEntryAction.EDIT,
            ProductivityEntryAction.RENAME,
            ProductivityEntryAction.TOGGLE_PIN,
            ProductivityEntryAction.CHANGE_CATEGORY,
            ProductivityEntryAction.DUPLICATE,
            ProductivityEntryAction.DELETE
        )
    }

    fun browsePositionKey(tab: ClipboardTab, categoryId: String): String {
        // Only the SNIPPETS key includes the category, so category "abc" gives "SNIPPETS:abc" and
        // each category gets its own key. The other tabs use just the enum name, such as "RECENT",
        // and ignore categoryId.
        return if (tab == ClipboardTab.SNIPPETS) "${tab.name}:$categoryId" else tab.name
    }
}
