/*
 * Holds one immutable snapshot of the clipboard and quick-text panel: the selected tab, loaded
 * entries and snippets, filters, paging, storage health, open dialogs and list focus and scroll.
 * Because it is a data class, a change produces a new instance through copy. The computed
 * properties read these fields to give the focused list item and whether the virtualized list is
 * in use.
 */
package com.example.ime.core

import com.example.data.ClipboardEntry
import com.example.data.ClipboardTab
import com.example.data.ProductivitySortOrder
import com.example.data.QuickTextCategory
import com.example.data.QuickTextSnippet
import com.example.data.StorageLoadState

data class ClipboardPanelState(
    val selectedTab: ClipboardTab = ClipboardTab.RECENT,
    val entries: List<ClipboardEntry> = emptyList(),
    val snippets: List<QuickTextSnippet> = emptyList(),
    val categories: List<QuickTextCategory> = QuickTextCategory.BUILT_IN,
    val selectedCategoryId: String = "__all__",
    val pinnedOnlyFilter: Boolean = false,
    val sortOrder: ProductivitySortOrder = ProductivitySortOrder.DEFAULT,
    val filterQuery: String = "",
    val pageIndex: Int = 0,
    val encryptionHealthy: Boolean = true,
    val clipboardHistoryEnabled: Boolean = false,
    val clipboardLoadState: StorageLoadState = StorageLoadState.READY,
    val quickTextLoadState: StorageLoadState = StorageLoadState.READY,
    val editingDraft: ClipboardEditDraft? = null,
    val pendingClearAllConfirm: Boolean = false,
    // List-model state.
    val listModel: ProductivityListModel = ProductivityListModel.EMPTY,
    val isFocusInList: Boolean = false,
    val focusedItemId: String? = null,
    val scrollOffsetRows: Float = 0f,
    val viewportRows: Float = ProductivityListModel.DEFAULT_VIEWPORT_ROWS,
    val browsePositions: Map<String, ProductivityBrowsePosition> = emptyMap(),
    val actionMenu: ProductivityActionMenuState? = null,
    val internalEditor: InternalEditorState? = null,
    val totalClipboardCount: Int = 0,
    val unpinnedClipboardCount: Int = 0,
    val totalSnippetCount: Int = 0,
) {
    /**
     * Yields null whenever focus is outside the list, even if focusedItemId still holds an id;
     * otherwise the id is looked up in listModel.
     */
    val focusedItem: ProductivityListItem?
        get() = if (isFocusInList) listModel.findById(focusedItemId) else null

    /**
     * The virtualized list is used only while no action menu, internal editor or edit draft is
     * open.
     */
    val isUsingVirtualizedList: Boolean
        get() = actionMenu == null && internalEditor == null && editingDraft == null

    /**
     * The id "__all__" matches the default selectedCategoryId and yields "All". An id that matches
     * no category falls back to "General".
     */
    fun categoryDisplayName(categoryId: String): String {
        if (categoryId == "__all__") return "All"
        return categories.firstOrNull { it.id == categoryId }?.name ?: "General"
    }
}
