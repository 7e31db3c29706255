/*
 * Runs the emoji and clipboard/QuickText panels on top of KeyboardController. Panel state lives in
 * the controller's KeyboardState, as facesState and clipboardState, and every change goes back
 * through controller.update. Clipboard changes go through clip(), which rebuilds the list from the
 * repositories' current flow values on each call; emoji changes go through buildFaces. Repository
 * writes run as coroutines on the main dispatcher through submit or persist. Their results come
 * back as status messages, and persist also closes or updates the internal editor. The only field
 * this class keeps itself records whether the saved Emoji Center position has been read yet.
 */
package com.example.ime

import android.content.Context
import com.example.data.ClipboardRepository
import com.example.data.ClipboardTab
import com.example.data.EmoticonCategory
import com.example.data.EmoticonRepository
import com.example.data.PersistedEmojiBrowseState
import com.example.data.ProductivitySortOrder
import com.example.data.QuickTextCategory
import com.example.data.QuickTextRepository
import com.example.data.StorageOperationResult
import com.example.ime.core.ClipboardPanelState
import com.example.ime.core.EmojiCategoryPosition
import com.example.ime.core.EmojiGridModel
import com.example.ime.core.EmojiGridNavOutcome
import com.example.ime.core.FacesPanelState
import com.example.ime.core.FocusDirection
import com.example.ime.core.InputModality
import com.example.ime.core.InternalEditorField
import com.example.ime.core.InternalEditorKeyboardPage
import com.example.ime.core.InternalEditorMode
import com.example.ime.core.InternalEditorState
import com.example.ime.core.KeyAction
import com.example.ime.core.KeySpec
import com.example.ime.core.KeyboardLayoutRegistry
import com.example.ime.core.KeyboardMode
import com.example.ime.core.KeyboardState
import com.example.ime.core.PendingConfirmation
import com.example.ime.core.ProductivityActionMenuState
import com.example.ime.core.ProductivityBrowsePosition
import com.example.ime.core.ProductivityEntryAction
import com.example.ime.core.ProductivityItemKind
import com.example.ime.core.ProductivityListItem
import com.example.ime.core.ProductivityListNavOutcome
import com.example.ime.core.ProductivitySearchEngine
import com.example.ime.core.UnicodeTextProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The emoji (FACES) and clipboard / QuickText (CLIPBOARD) panels. [KeyboardController] hands it
 * every panel action, the D-pad while a panel is shown and each repository refresh.
 *
 * The emoji grid and the productivity list are not keys of the layout: their focus lives in
 * [FacesPanelState.isFocusInGrid] / [ClipboardPanelState.isFocusInList]. DOWN from the last key
 * row enters them, UP from their top leaves them; OK inserts the focused emoji or item, a long OK
 * toggles the favourite or the pin, RIGHT on a list item opens its action menu.
 */
class KeyboardPanelController(
    private val controller: KeyboardController,
    private val context: Context
) {
    /**
     * SupervisorJob keeps one failed operation from cancelling the others. Main.immediate runs the
     * follow-up updates on the main thread the controller expects.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * These getters look up the singleton on every access instead of caching it.
     */
    private val emoticons get() = EmoticonRepository.getInstance(context)
    private val clipboard get() = ClipboardRepository.getInstance(context)
    private val quickText get() = QuickTextRepository.getInstance(context)
    /**
     * Each read returns the newest state. A local copy taken earlier goes stale after any
     * controller.update in the same method.
     */
    private val state get() = controller.state.value

    /** The saved Emoji Center position is read on the first opening; later ones keep the session's. */
    private var facesRestored = false

    /** True when the action was a panel action and has been carried out. */
    fun handle(action: KeyAction): Boolean {
        // Snapshot taken before any change; branches that need the state after an earlier step
        // read state again.
        val c = state.clipboardState
        when (action) {
            // ── Emoji Center ──
            is KeyAction.SelectFacesCategory -> selectFacesCategory(action.category)
            is KeyAction.InsertEmoticon -> insertEmoticon(action.value)
            is KeyAction.ToggleFavoriteEmoticon -> {
                // When the policy forbids emoticon history, the repository is told the toggle is
                // restricted.
                val restricted = !state.privacyPolicy.allowEmoticonHistory
                submit { emoticons.toggleFavoriteAsync(action.value, restricted) }
            }
            // ── Clipboard manager: browsing ──
            is KeyAction.SelectClipboardTab -> browse { it.copy(selectedTab = action.tab) }
            KeyAction.OpenQuickTextTab -> {
                // The tab changes first, so the current view's position is saved. If the mode is
                // not yet CLIPBOARD, the switch then runs onPanelOpened, which keeps the tab.
                browse { it.copy(selectedTab = ClipboardTab.SNIPPETS) }
                if (state.mode != KeyboardMode.CLIPBOARD) controller.dispatch(KeyAction.SwitchMode(KeyboardMode.CLIPBOARD))
            }
            KeyAction.CycleProductivityCategory -> {
                // The ALL filter comes first, then the categories in list order. Example: ids
                // [ALL, a, b] with b selected give (2 + 1) % 3 = 0, so ALL. An unknown selection
                // gives indexOf -1, so index 0, also ALL.
                val ids = listOf(QuickTextCategory.ALL_FILTER_ID) + c.categories.map { it.id }
                browse { it.copy(selectedCategoryId = ids[(ids.indexOf(c.selectedCategoryId) + 1) % ids.size]) }
            }
            is KeyAction.SelectProductivityCategory -> browse { it.copy(selectedCategoryId = action.categoryId) }
            KeyAction.ToggleProductivityPinnedFilter -> clip { it.copy(pinnedOnlyFilter = !it.pinnedOnlyFilter) }
            KeyAction.CycleProductivitySort -> clip { it.copy(sortOrder = it.sortOrder.next()) }
            // Clears the query and closes the editor only if it is the search editor. Focus is
            // reset only when an editor was open.
            KeyAction.ClearProductivitySearch -> clip(resetFocus = c.internalEditor != null) {
                it.copy(filterQuery = "", internalEditor = it.internalEditor?.takeUnless { e -> e.isSearchMode })
            }
            KeyAction.ClipboardPagePrev -> page(-1)
            KeyAction.ClipboardPageNext -> page(1)
            // ── Clipboard entries ──
            is KeyAction.InsertClipboardItem -> controller.edit(controller.input.insertTextResult(action.content), done = "Clipboard entry inserted")
            is KeyAction.ReplaceAllWithClipboardItem -> controller.edit(controller.input.replaceAllTextResult(action.content), done = "Field replaced")
            is KeyAction.TogglePinClipboardItem -> submit { clipboard.togglePinAsync(action.entryId) }
            is KeyAction.DeleteClipboardItem -> submit { clipboard.deleteEntryAsync(action.entryId) }
            // Each repository operation shows its success or failure message when it completes.
            KeyAction.ClearUnpinnedClipboard -> submit { clipboard.clearUnpinnedAsync() }
            // Sets both the keyboard-level confirmation and the panel flag, and takes focus out of
            // the list so the prompt's keys are reached.
            KeyAction.RequestClearAllClipboard -> controller.update(resetFocus = true) {
                it.copy(
                    pendingConfirmation = PendingConfirmation.CLEAR_ALL_CLIPBOARD,
                    clipboardState = it.clipboardState.copy(pendingClearAllConfirm = true, isFocusInList = false)
                )
            }
            KeyAction.ConfirmClearAllClipboard -> {
                // Both confirmation flags are cleared before the asynchronous clear starts.
                controller.update { it.copy(pendingConfirmation = PendingConfirmation.NONE, clipboardState = it.clipboardState.copy(pendingClearAllConfirm = false)) }
                submit { clipboard.clearAllAsync() }
            }
            // Reached through dispatch for any CancelConfirmation that is not the host-field
            // prompt.
            KeyAction.CancelConfirmation -> controller.update {
                it.copy(
                    pendingConfirmation = PendingConfirmation.NONE,
                    clipboardState = it.clipboardState.copy(pendingClearAllConfirm = false),
                    statusMessage = "Clear all cancelled"
                )
            }
            is KeyAction.StartEditClipboardItem -> c.entries.firstOrNull { it.id == action.entryId }?.let {
                // The editor opens on the entry's content with the content field active. An
                // unknown entry id does nothing.
                openEditor(InternalEditorState(InternalEditorMode.EDIT_CLIPBOARD_ENTRY, it.id, contentText = it.content, activeField = InternalEditorField.CONTENT))
            }
            // ── Per-entry action menu ──
            is KeyAction.OpenProductivityActionMenu -> c.listModel.findById(action.stableId)?.let { item ->
                clip(resetFocus = true) {
                    // The menu's actions come from ProductivitySearchEngine.actionsForItem, and
                    // the list focus moves to the item the menu belongs to.
                    it.copy(actionMenu = ProductivityActionMenuState(item, ProductivitySearchEngine.actionsForItem(item)), focusedItemId = item.stableId)
                }
            }
            KeyAction.CloseProductivityActionMenu -> clip(resetFocus = true) { it.copy(actionMenu = null) }
            is KeyAction.ExecuteProductivityEntryAction -> c.actionMenu?.let { menu -> executeEntryAction(menu, action.action) }
            // The menu closes first. A clipboard entry is deleted through DeleteClipboardItem and
            // a snippet through the QuickText repository.
            KeyAction.ConfirmDeleteProductivityEntry -> c.actionMenu?.let { menu ->
                clip(resetFocus = true) { it.copy(actionMenu = null) }
                when (menu.item.kind) {
                    ProductivityItemKind.CLIPBOARD -> handle(KeyAction.DeleteClipboardItem(menu.item.rawId))
                    ProductivityItemKind.QUICKTEXT -> submit { quickText.deleteSnippetAsync(menu.item.rawId) }
                }
            }
            // Leaves the menu open, only ending the delete prompt.
            KeyAction.CancelDeleteProductivityEntry -> clip(resetFocus = true) { it.copy(actionMenu = it.actionMenu?.copy(confirmingDelete = false)) }
            // ── QuickText ──
            is KeyAction.InsertSnippet -> controller.edit(controller.input.insertTextResult(action.content), done = "QuickText inserted")
            is KeyAction.ReplaceAllWithSnippet -> controller.edit(controller.input.replaceAllTextResult(action.content), done = "Field replaced")
            is KeyAction.TogglePinQuickText -> submit { quickText.togglePinSnippetAsync(action.snippetId) }
            is KeyAction.DuplicateQuickText -> submit { quickText.duplicateSnippetAsync(action.snippetId) }
            is KeyAction.CycleQuickTextCategory -> c.snippets.firstOrNull { it.id == action.snippetId }?.let { snippet ->
                submit { quickText.changeSnippetCategoryAsync(snippet.id, nextCategoryId(c, snippet.categoryId)) }
            }
            KeyAction.ImportQuickTextExamples -> submit { quickText.importExampleSnippetsAsync() }
            // The new snippet starts in the selected category when the Snippets tab is showing a
            // real category. Otherwise, including the ALL filter, it starts in GENERAL.
            KeyAction.StartAddQuickText -> openEditor(
                InternalEditorState(
                    InternalEditorMode.CREATE_QUICKTEXT,
                    categoryId = c.selectedCategoryId.takeIf { c.selectedTab == ClipboardTab.SNIPPETS && it != QuickTextCategory.ALL_FILTER_ID }
                        ?: QuickTextCategory.GENERAL_ID
                )
            )
            is KeyAction.StartEditQuickText -> c.snippets.firstOrNull { it.id == action.snippetId }?.let {
                // Every editable field of the snippet is copied into the editor.
                openEditor(InternalEditorState(InternalEditorMode.EDIT_QUICKTEXT, it.id, it.title, it.content, it.categoryId, it.isPinned))
            }
            is KeyAction.StartRenameQuickText -> c.snippets.firstOrNull { it.id == action.snippetId }?.let {
                openEditor(InternalEditorState(InternalEditorMode.RENAME_QUICKTEXT, it.id, titleText = it.title))
            }
            is KeyAction.StartSaveClipboardAsQuickText -> c.entries.firstOrNull { it.id == action.entryId }?.let {
                // The category is suggested from the entry's content.
                openEditor(
                    InternalEditorState(
                        InternalEditorMode.SAVE_CLIPBOARD_AS_QUICKTEXT, it.id,
                        contentText = it.content, categoryId = QuickTextCategory.suggestedForContent(it.content)
                    )
                )
            }
            // The search editor starts with the current query.
            KeyAction.OpenProductivitySearch -> openEditor(
                InternalEditorState(InternalEditorMode.SEARCH_QUERY, contentText = c.filterQuery, activeField = InternalEditorField.CONTENT)
            )
            // ── Internal editor ──
            is KeyAction.InternalEditorSelectField -> editor { it.copy(activeField = action.field) }
            is KeyAction.InternalEditorText -> editor { e ->
                // Shift is one-shot: a typed letter ends it.
                e.type { it + action.text }.copy(shiftOn = e.shiftOn && action.text.none { it.isLetter() })
            }
            // type() sends the text to the title or content field according to the active field
            // and the mode.
            KeyAction.InternalEditorSpace -> editor { e -> e.type { "$it " } }
            // Removes one whole grapheme, as measured by UnicodeTextProcessor, instead of a single
            // char.
            KeyAction.InternalEditorBackspace -> editor { e -> e.type { it.dropLastGrapheme() } }
            KeyAction.InternalEditorShift -> editor { it.copy(shiftOn = !it.shiftOn) }
            KeyAction.InternalEditorTogglePage -> editor {
                it.copy(keyboardPage = if (it.keyboardPage == InternalEditorKeyboardPage.LETTERS) InternalEditorKeyboardPage.SYMBOLS else InternalEditorKeyboardPage.LETTERS)
            }
            // Uses the same wrap-around order as nextCategoryId.
            KeyAction.InternalEditorCycleCategory -> editor { it.copy(categoryId = nextCategoryId(c, it.categoryId)) }
            KeyAction.InternalEditorTogglePin -> editor { it.copy(isPinned = !it.isPinned) }
            // Without allowDuplicate, identical content stops the save and shows the duplicate
            // prompt.
            KeyAction.InternalEditorSave -> saveEditor(allowDuplicate = false)
            // Saves a second copy despite identical content.
            KeyAction.InternalEditorConfirmDuplicateCopy -> saveEditor(allowDuplicate = true)
            // Drops the edit and names the existing snippet; a missing title shows as empty
            // quotes.
            KeyAction.InternalEditorKeepExisting -> c.internalEditor?.let { e ->
                clip(resetFocus = true) { it.copy(internalEditor = null) }
                controller.showStatus("Kept existing QuickText \"${e.duplicateExistingTitle ?: ""}\"")
            }
            KeyAction.InternalEditorCancel -> clip(resetFocus = true) { it.copy(internalEditor = null) }
            else -> return false
        }
        // Every listed branch counts as handled, even when its lookup found nothing.
        return true
    }

    /** True when the panel moved its own focus (grid or list); false lets the key focus move. */
    fun handleDpad(direction: FocusDirection): Boolean {
        // The grid or list can be entered only from the layout's last key row.
        val s = state
        val inLastRow = s.currentLayout.rows.lastOrNull()?.any { it.id == s.focusedKeyId } == true
        return when (s.mode) {
            KeyboardMode.FACES -> facesDpad(s.facesState, direction, inLastRow)
            // The list takes the D-pad only with no pending confirmation and while
            // isUsingVirtualizedList holds. handleBack treats a false value as an open editor or
            // menu.
            KeyboardMode.CLIPBOARD -> s.pendingConfirmation == PendingConfirmation.NONE &&
                s.clipboardState.isUsingVirtualizedList && listDpad(s.clipboardState, direction, inLastRow)
            else -> false
        }
    }

    /** What OK (or a long OK) does on the focused emoji or list item; null when a key has the focus. */
    fun focusedAction(longPress: Boolean): KeyAction? {
        // Returns null in every mode except FACES and CLIPBOARD, so activateFocused falls back to
        // the layout key.
        val s = state
        return when (s.mode) {
            // Built from facesState.focusedCell; it gives null when that cell or its entry is
            // missing.
            KeyboardMode.FACES -> s.facesState.focusedCell?.entry?.sequence?.let {
                if (longPress) KeyAction.ToggleFavoriteEmoticon(it) else KeyAction.InsertEmoticon(it)
            }
            // Clipboard items and snippets map to different actions. A long press toggles the pin,
            // a normal press inserts the raw content.
            KeyboardMode.CLIPBOARD -> s.clipboardState.takeIf { it.isUsingVirtualizedList }?.focusedItem?.let { item ->
                when (item.kind) {
                    ProductivityItemKind.CLIPBOARD ->
                        if (longPress) KeyAction.TogglePinClipboardItem(item.rawId) else KeyAction.InsertClipboardItem(item.rawId, item.rawContent)
                    ProductivityItemKind.QUICKTEXT ->
                        if (longPress) KeyAction.TogglePinQuickText(item.rawId) else KeyAction.InsertSnippet(item.rawId, item.rawContent)
                }
            }
            else -> null
        }
    }

    /** A tap on an emoji cell or list row that [PanelBody] placed: focuses it, then fires its action. */
    fun onBodyTouched(key: KeySpec, longPress: Boolean) {
        // The item id is the part after the first ':'. An id without a ':' is used whole, as
        // substringAfter returns the string when the delimiter is missing.
        val id = key.id.substringAfter(':')
        controller.update { s ->
            when {
                // The touched column becomes the preferred column for later UP and DOWN moves in
                // the grid.
                key.id.startsWith(PanelBody.EMOJI) -> s.copy(facesState = s.facesState.copy(focusedEntryId = id, isFocusInGrid = true, preferredGridCol = key.colIndex))
                key.id.startsWith(PanelBody.ITEM) -> s.copy(clipboardState = s.clipboardState.copy(focusedItemId = id, isFocusInList = true))
                else -> s
            }.copy(inputModality = InputModality.TOUCH)
        }
        // Dispatched after the focus update, so the action runs with the touched cell or row
        // focused.
        controller.dispatch(if (longPress) key.longPressAction ?: key.action else key.action)
    }

    /** Back inside a panel: closes its open overlay (editor or action menu); false when none is open. */
    fun handleBack(): Boolean {
        // Outside CLIPBOARD, or when no overlay is shown, it returns false so the controller
        // closes the mode instead.
        if (state.mode != KeyboardMode.CLIPBOARD || state.clipboardState.isUsingVirtualizedList) return false
        // The editor and the action menu close together, with focus reset to the panel's default
        // key.
        clip(resetFocus = true) { it.copy(internalEditor = null, actionMenu = null) }
        return true
    }

    /** Called after the keyboard switched to [mode] (FACES or CLIPBOARD). */
    fun onPanelOpened(mode: KeyboardMode) {
        // Opening the clipboard panel clears list focus, the clear-all prompt, the editor and the
        // menu. The tab, category, sort and filters are kept.
        if (mode == KeyboardMode.CLIPBOARD) {
            clip(resetFocus = true) {
                it.copy(isFocusInList = false, pendingClearAllConfirm = false, internalEditor = null, actionMenu = null)
            }
            return
        }
        // Read only on the first opening for this controller instance. facesRestored is set right
        // after, so later openings keep the session's position.
        val browse = emoticons.browseState.value.takeUnless { facesRestored }
        facesRestored = true
        controller.update(resetFocus = true) { s ->
            val f = s.facesState
            var category = browse?.lastSelectedCategory ?: f.selectedCategory
            // Without emoticon history allowed, a non-primary category is replaced by the last
            // primary one.
            if (!s.privacyPolicy.allowEmoticonHistory && !category.isPrimaryBrowseCategory) category = f.lastSelectedPrimaryCategory
            // Restores the focused emoji of the shown category and turns every saved focus into a
            // per-category position.
            val start = if (browse == null) f else f.copy(
                focusedEntryId = browse.focusedEntryIdByCategory[category],
                categoryPositions = browse.focusedEntryIdByCategory.mapValues { EmojiCategoryPosition(it.value) }
            )
            // The panel opens with focus on the keys, not in the grid.
            s.copy(facesState = buildFaces(s, start.copy(isFocusInGrid = false), category))
        }
    }

    /** Clipboard, QuickText or emoticon data (or the privacy policy) changed: rebuilds the shown panel. */
    fun onRepositoryDataUpdated() {
        when (state.mode) {
            // The emoji panel is rebuilt for the category already shown, keeping its focus when
            // still present.
            KeyboardMode.FACES -> controller.update { s -> s.copy(facesState = buildFaces(s, s.facesState, s.facesState.selectedCategory)) }
            // An identity change still runs buildClip, which reloads the repositories' current
            // values.
            KeyboardMode.CLIPBOARD -> clip { it }
            else -> Unit
        }
    }

    // ── Emoji Center ──────────────────────────────────────────────────────────

    /** [f] showing [category], read from the repository; the focused entry stays where it still is. */
    private fun buildFaces(s: KeyboardState, f: FacesPanelState, category: EmoticonCategory): FacesPanelState {
        // Restricted reads keep emoticon history out of the entries, and the favourite set below
        // is then empty.
        val restricted = !s.privacyPolicy.allowEmoticonHistory
        val entries = emoticons.entriesFor(category, restricted)
        val grid = EmojiGridModel.build(category, entries, f.columns)
        // The old focused id is looked up in the new grid, with the id's old position (or 0) as
        // the fallback.
        val cell = grid.resolveValidCell(f.focusedEntryId, f.gridModel.findCellByEntryId(f.focusedEntryId)?.globalItemIndex ?: 0)
        // Grid focus survives only when some cell could be resolved.
        val inGrid = f.isFocusInGrid && cell != null
        return f.copy(
            selectedCategory = category,
            lastSelectedPrimaryCategory = if (category.isPrimaryBrowseCategory) category else f.lastSelectedPrimaryCategory,
            items = entries.map { it.sequence },
            entries = entries,
            favoriteSet = if (restricted) emptySet() else emoticons.favorites.value.toSet(),
            gridModel = grid,
            focusedEntryId = cell?.entry?.id,
            isFocusInGrid = inGrid,
            scrollOffsetUnits = if (inGrid) grid.ensureCellVisible(cell!!, f.scrollOffsetUnits, f.viewportRows)
            else grid.clampScrollOffset(f.scrollOffsetUnits, f.viewportRows)
        )
    }

    /**
     * The live position of the shown category replaces its saved entry in the map.
     */
    private fun FacesPanelState.positions() =
        categoryPositions + (selectedCategory to EmojiCategoryPosition(focusedEntryId, scrollOffsetUnits, preferredGridCol))

    /**
     * The position of the category being left is saved and the target's restored; a category never
     * visited starts at a default position.
     */
    private fun selectFacesCategory(category: EmoticonCategory) {
        controller.update(resetFocus = true) { s ->
            val positions = s.facesState.positions()
            val p = positions[category] ?: EmojiCategoryPosition()
            val start = s.facesState.copy(
                categoryPositions = positions, focusedEntryId = p.focusedEntryId, scrollOffsetUnits = p.scrollOffsetUnits,
                preferredGridCol = p.preferredCol, isFocusInGrid = false
            )
            s.copy(facesState = buildFaces(s, start, category))
        }
        // Runs after the update so the new category and positions are persisted.
        saveBrowseState()
    }

    /** Persists the category and each category's focused emoji (never in protected contexts). */
    private fun saveBrowseState() {
        // Nothing is stored when the policy forbids emoticon history.
        val s = state
        if (!s.privacyPolicy.allowEmoticonHistory) return
        // Only categories that have a focused emoji are stored.
        val ids = s.facesState.positions().mapNotNull { (category, p) -> p.focusedEntryId?.let { category to it } }.toMap()
        // privacyRestricted is false because the restricted case already returned above.
        scope.launch { emoticons.saveBrowseStateAsync(PersistedEmojiBrowseState(s.facesState.selectedCategory, ids), privacyRestricted = false) }
    }

    private fun insertEmoticon(value: String) {
        // Snapshot taken before the edit; policy and settings are read from it.
        val s = state
        val result = controller.input.insertTextResult(value)
        controller.edit(result)
        // A refused insertion records no recent and does not save the position or close the mode.
        if (!result.isAccepted) return
        // The repository is told when emoticon history is not allowed for this context.
        scope.launch { emoticons.recordRecentAsync(value, isPasswordContext = !s.privacyPolicy.allowEmoticonHistory) }
        saveBrowseState()
        // Returns to the mode that was showing before the emoji panel, when that setting is on.
        if (s.settings.returnToConnectAfterEmoticon) controller.closeTemporaryMode()
    }

    private fun facesDpad(f: FacesPanelState, direction: FocusDirection, inLastRow: Boolean): Boolean {
        val grid = f.gridModel
        if (!f.isFocusInGrid) {
            // From the keys, only DOWN from the last row into a non-empty grid enters it.
            if (direction != FocusDirection.DOWN || !inLastRow || grid.isEmpty) return false
            // Entry goes to the last focused cell, else the first visible one; with neither the
            // move is not taken.
            val cell = grid.findCellByEntryId(f.focusedEntryId) ?: grid.findFirstVisibleCell(f.scrollOffsetUnits, f.viewportRows) ?: return false
            controller.update {
                it.copy(
                    inputModality = InputModality.DPAD,
                    facesState = f.copy(
                        isFocusInGrid = true, focusedEntryId = cell.entry.id, preferredGridCol = cell.colIndex,
                        scrollOffsetUnits = grid.ensureCellVisible(cell, f.scrollOffsetUnits, f.viewportRows)
                    )
                )
            }
            return true
        }
        when (val outcome = grid.move(f.focusedEntryId, f.preferredGridCol, direction, f.scrollOffsetUnits, f.viewportRows)) {
            is EmojiGridNavOutcome.FocusedCell -> controller.update {
                it.copy(
                    inputModality = InputModality.DPAD,
                    facesState = f.copy(focusedEntryId = outcome.cell.entry.id, preferredGridCol = outcome.preferredCol, scrollOffsetUnits = outcome.nextScrollOffsetUnits)
                )
            }
            // Leaving the grid focuses this category's tab key; update() falls back if the layout
            // has no key with that id.
            EmojiGridNavOutcome.ExitToCategoryTabs -> controller.update {
                it.copy(focusedKeyId = "faces_tab_${f.selectedCategory.name}", facesState = f.copy(isFocusInGrid = false))
            }
            // No move is still reported as handled, so key focus does not move under the grid.
            EmojiGridNavOutcome.NoChange -> Unit
        }
        return true
    }

    // ── Clipboard manager and QuickText ───────────────────────────────────────

    /** [c] with the repositories' data and its list rebuilt; the focused item stays where it still is. */
    private fun buildClip(s: KeyboardState, c: ClipboardPanelState): ClipboardPanelState {
        // These are the flows' current values, read again on every rebuild.
        val entries = clipboard.entries.value
        val snippets = quickText.snippets.value
        val categories = quickText.categories.value
        val policy = s.privacyPolicy
        // With all = true the filters, pinned-only flag and search are ignored. The open menu uses
        // that to find its item whatever the current view hides.
        fun build(tab: ClipboardTab, all: Boolean) = ProductivitySearchEngine.buildListModel(
            tab, entries, snippets, categories,
            selectedCategoryId = if (all) QuickTextCategory.ALL_FILTER_ID else c.selectedCategoryId,
            pinnedOnlyFilter = !all && c.pinnedOnlyFilter,
            searchQuery = if (all) "" else c.filterQuery,
            sortOrder = c.sortOrder,
            allowClipboardBrowse = policy.allowClipboardHistoryBrowse,
            allowQuickTextBrowse = policy.allowQuickTextBrowse
        )
        val list = build(c.selectedTab, all = false)
        // The old focused id is looked up in the new list, with its old index (or 0 when it was
        // absent) as the fallback. The result pairs an index with its item.
        val focus = list.resolveValidItem(c.focusedItemId, c.listModel.indexOfId(c.focusedItemId).coerceAtLeast(0))
        // List focus survives only when some item could be resolved.
        val inList = c.isFocusInList && focus != null
        // The open menu follows its entry (its pin label), whatever the filters; it closes when the entry is gone.
        val menu = c.actionMenu?.let { m -> build(ClipboardTab.ALL, all = true).findById(m.item.stableId)?.let { m.copy(item = it) } }
        // pageIndex follows the focus index. For example, at 5 items per page, index 12 is page 2;
        // with no focus it is page 0.
        return c.copy(
            entries = entries,
            snippets = snippets,
            categories = categories,
            encryptionHealthy = clipboard.encryptionHealthy.value,
            clipboardHistoryEnabled = s.settings.isClipboardAutoCollectionAuthorized,
            clipboardLoadState = clipboard.loadState.value,
            quickTextLoadState = quickText.loadState.value,
            listModel = list,
            focusedItemId = focus?.second?.stableId,
            isFocusInList = inList,
            scrollOffsetRows = if (inList) list.ensureIndexVisible(focus!!.first, c.scrollOffsetRows, c.viewportRows)
            else list.clampScrollOffset(c.scrollOffsetRows, c.viewportRows),
            pageIndex = (focus?.first ?: 0) / KeyboardLayoutRegistry.CLIPBOARD_ITEMS_PER_PAGE,
            actionMenu = menu,
            totalClipboardCount = entries.size,
            unpinnedClipboardCount = entries.count { !it.isPinned },
            totalSnippetCount = snippets.size
        )
    }

    /** Applies [change] to the clipboard panel state and rebuilds its list. */
    private fun clip(resetFocus: Boolean = false, change: (ClipboardPanelState) -> ClipboardPanelState) =
        controller.update(resetFocus) { it.copy(clipboardState = buildClip(it, change(it.clipboardState))) }

    /** A change of tab or category: the browse position of the view left is kept, that of the view entered restored. */
    private fun browse(change: (ClipboardPanelState) -> ClipboardPanelState) = clip { c ->
        val key = ProductivitySearchEngine.browsePositionKey(c.selectedTab, c.selectedCategoryId)
        // The view being left keeps its focused item, scroll and sort order under its key.
        val positions = c.browsePositions + (key to ProductivityBrowsePosition(c.focusedItemId, c.scrollOffsetRows, c.sortOrder))
        // Changing the view always takes focus out of the list.
        val next = change(c.copy(browsePositions = positions, isFocusInList = false))
        val nextKey = ProductivitySearchEngine.browsePositionKey(next.selectedTab, next.selectedCategoryId)
        // Re-selecting the current view changes nothing more.
        if (nextKey == key) return@clip next
        val p = positions[nextKey] ?: ProductivityBrowsePosition()
        // Sort order is restored per view too, so each tab and category keeps its own.
        next.copy(focusedItemId = p.focusedItemId, scrollOffsetRows = p.scrollOffsetRows, sortOrder = p.sortOrder)
    }

    private fun listDpad(c: ClipboardPanelState, direction: FocusDirection, inLastRow: Boolean): Boolean {
        val list = c.listModel
        if (!c.isFocusInList) {
            // From the keys, only DOWN from the last row into a non-empty list enters it.
            if (direction != FocusDirection.DOWN || !inLastRow || list.isEmpty) return false
            // Entry goes to the last focused item, else the item at the first visible row.
            val (index, item) = list.resolveValidItem(c.focusedItemId, c.scrollOffsetRows.toInt()) ?: return false
            focusItem(index, item, list.ensureIndexVisible(index, c.scrollOffsetRows, c.viewportRows))
            return true
        }
        // RIGHT is always consumed in the list, even when no item is focused and no menu opens.
        if (direction == FocusDirection.RIGHT) {
            c.focusedItem?.let { handle(KeyAction.OpenProductivityActionMenu(it.stableId)) }
            return true
        }
        when (val outcome = list.move(c.focusedItemId, direction, c.scrollOffsetRows, c.viewportRows)) {
            is ProductivityListNavOutcome.FocusedItem -> focusItem(outcome.index, outcome.item, outcome.nextScrollOffsetRows)
            // Leaving the list returns to the top controls; update() keeps the layout focus as it
            // was.
            ProductivityListNavOutcome.ExitToTopControls -> controller.update { it.copy(clipboardState = it.clipboardState.copy(isFocusInList = false)) }
            ProductivityListNavOutcome.NoChange -> Unit
        }
        return true
    }

    /**
     * pageIndex is derived from the item's index so the page indicator follows D-pad moves.
     */
    private fun focusItem(index: Int, item: ProductivityListItem, scroll: Float) = controller.update {
        it.copy(
            inputModality = InputModality.DPAD,
            clipboardState = it.clipboardState.copy(
                isFocusInList = true, focusedItemId = item.stableId, scrollOffsetRows = scroll,
                pageIndex = index / KeyboardLayoutRegistry.CLIPBOARD_ITEMS_PER_PAGE
            )
        )
    }

    /** Shows the page [step] pages away: its first item focused at the top of the list. */
    private fun page(step: Int) {
        val c = state.clipboardState
        val list = c.listModel
        // An empty list has no page to show.
        if (list.isEmpty) return
        val perPage = KeyboardLayoutRegistry.CLIPBOARD_ITEMS_PER_PAGE
        // Clamped to the last page. Example: 11 items at 5 per page give (11 - 1) / 5 = 2, so NEXT
        // on page 2 stays on page 2.
        val pageIndex = (c.pageIndex + step).coerceIn(0, (list.totalCount - 1) / perPage)
        val index = pageIndex * perPage
        // The page's first item becomes focused but isFocusInList is not set, so the D-pad still
        // starts from the keys.
        controller.update {
            it.copy(
                clipboardState = it.clipboardState.copy(
                    pageIndex = pageIndex, focusedItemId = list.items[index].stableId,
                    scrollOffsetRows = list.clampScrollOffset(index.toFloat(), c.viewportRows)
                )
            )
        }
    }

    private fun executeEntryAction(menu: ProductivityActionMenuState, action: ProductivityEntryAction) {
        val item = menu.item
        val clipboardItem = item.kind == ProductivityItemKind.CLIPBOARD
        // Each menu action becomes the matching KeyAction for the item's kind, and handle() runs
        // it.
        val next = when (action) {
            ProductivityEntryAction.INSERT ->
                if (clipboardItem) KeyAction.InsertClipboardItem(item.rawId, item.rawContent) else KeyAction.InsertSnippet(item.rawId, item.rawContent)
            ProductivityEntryAction.REPLACE_ALL ->
                if (clipboardItem) KeyAction.ReplaceAllWithClipboardItem(item.rawId, item.rawContent) else KeyAction.ReplaceAllWithSnippet(item.rawId, item.rawContent)
            ProductivityEntryAction.EDIT ->
                if (clipboardItem) KeyAction.StartEditClipboardItem(item.rawId) else KeyAction.StartEditQuickText(item.rawId)
            ProductivityEntryAction.RENAME -> KeyAction.StartRenameQuickText(item.rawId)
            ProductivityEntryAction.TOGGLE_PIN ->
                if (clipboardItem) KeyAction.TogglePinClipboardItem(item.rawId) else KeyAction.TogglePinQuickText(item.rawId)
            ProductivityEntryAction.CHANGE_CATEGORY -> KeyAction.CycleQuickTextCategory(item.rawId)
            ProductivityEntryAction.SAVE_AS_QUICKTEXT -> KeyAction.StartSaveClipboardAsQuickText(item.rawId)
            ProductivityEntryAction.DUPLICATE -> KeyAction.DuplicateQuickText(item.rawId)
            // Delete only turns on the menu's confirmation; ConfirmDeleteProductivityEntry
            // performs the deletion.
            ProductivityEntryAction.DELETE -> {
                clip(resetFocus = true) { it.copy(actionMenu = menu.copy(confirmingDelete = true)) }
                return
            }
        }
        // Pin and category keep the menu open (its labels follow); the other actions leave it.
        if (action != ProductivityEntryAction.TOGGLE_PIN && action != ProductivityEntryAction.CHANGE_CATEGORY) {
            // Closed before handle(), so an editor opened by the action replaces the menu.
            clip(resetFocus = true) { it.copy(actionMenu = null) }
        }
        // Runs the mapped action through the same path as a key press.
        handle(next)
    }

    private fun nextCategoryId(c: ClipboardPanelState, current: String): String {
        // Example: ids [a, b, c] with current c give a. An unknown id gives the first category; no
        // categories leave the id unchanged.
        val ids = c.categories.map { it.id }
        return if (ids.isEmpty()) current else ids[(ids.indexOf(current) + 1) % ids.size]
    }

    // ── Internal editor ───────────────────────────────────────────────────────

    private fun openEditor(editor: InternalEditorState) = controller.update(resetFocus = true) {
        // Opening an editor clears any pending confirmation, the clear-all prompt and the action
        // menu.
        it.copy(
            pendingConfirmation = PendingConfirmation.NONE,
            clipboardState = it.clipboardState.copy(internalEditor = editor, actionMenu = null, pendingClearAllConfirm = false)
        )
    }

    private fun editor(resetFocus: Boolean = false, change: (InternalEditorState) -> InternalEditorState) = controller.update(resetFocus) { s ->
        val e = s.clipboardState.internalEditor ?: return@update s
        s.copy(clipboardState = s.clipboardState.copy(internalEditor = change(e)))
    }

    /** Edits the active field (the content field where the mode shows no title). */
    private fun InternalEditorState.type(edit: (String) -> String) =
        if (activeField == InternalEditorField.TITLE && showsTitleField || !showsContentField) copy(titleText = edit(titleText))
        else copy(contentText = edit(contentText))

    private fun saveEditor(allowDuplicate: Boolean) {
        // Does nothing when no editor is open.
        val e = state.clipboardState.internalEditor ?: return
        val target = e.targetId.orEmpty()
        when (e.mode) {
            // The sanitized query is applied, and focus and scroll start over at the top with
            // focus on the keys.
            InternalEditorMode.SEARCH_QUERY -> clip(resetFocus = true) {
                it.copy(internalEditor = null, filterQuery = ProductivitySearchEngine.sanitizeQuery(e.contentText), focusedItemId = null, scrollOffsetRows = 0f, isFocusInList = false)
            }
            InternalEditorMode.RENAME_QUICKTEXT -> persist { quickText.renameSnippetAsync(target, e.titleText) }
            InternalEditorMode.EDIT_CLIPBOARD_ENTRY -> persist { clipboard.updateEntryContentAsync(target, e.contentText) }
            InternalEditorMode.CREATE_QUICKTEXT, InternalEditorMode.EDIT_QUICKTEXT, InternalEditorMode.SAVE_CLIPBOARD_AS_QUICKTEXT -> {
                // When editing, the snippet's own id does not count as a duplicate of itself.
                val editing = e.mode == InternalEditorMode.EDIT_QUICKTEXT
                val duplicate = quickText.findSnippetsWithIdenticalContent(e.contentText).firstOrNull { !editing || it.id != target }
                if (duplicate != null && !allowDuplicate) {
                    // The editor stays open and records the existing snippet. The user then
                    // chooses between saving a copy and keeping the existing one.
                    editor(resetFocus = true) { it.copy(duplicateExistingSnippetId = duplicate.id, duplicateExistingTitle = duplicate.title) }
                    return
                }
                persist {
                    if (editing) quickText.updateSnippetAsync(target, e.titleText, e.contentText, e.categoryId, e.isPinned)
                    else quickText.createSnippetAsync(e.titleText, e.contentText, e.categoryId, e.isPinned)
                }
            }
        }
    }

    /** Saves through the repository: the editor closes on success, shows the refusal otherwise. */
    private fun persist(op: suspend () -> StorageOperationResult<*>) {
        scope.launch {
            val result = op()
            val error = (result as? StorageOperationResult.Failure)?.userMessage
            // After a failure, the editor stays open with the error and the duplicate prompt
            // cleared. After a success the editor is closed and the list rebuilt.
            controller.update(resetFocus = true) { s ->
                val editor = s.clipboardState.internalEditor?.takeIf { error != null }
                    ?.copy(errorMessage = error, duplicateExistingSnippetId = null, duplicateExistingTitle = null)
                s.copy(
                    clipboardState = buildClip(s, s.clipboardState.copy(internalEditor = editor)),
                    statusMessage = error ?: (result as StorageOperationResult.Success<*>).message
                )
            }
        }
    }

    /** Runs a repository operation and shows its message; the repository's flows refresh the panel. */
    private fun submit(op: suspend () -> StorageOperationResult<*>) {
        scope.launch {
            // Only the message is shown here; the list is not rebuilt in this coroutine.
            when (val result = op()) {
                is StorageOperationResult.Success -> controller.showStatus(result.message)
                is StorageOperationResult.Failure -> controller.showStatus(result.userMessage)
            }
        }
    }

    /**
     * computePrecedingDeletionLength gives how many chars form the last grapheme, and that many
     * are dropped from the end.
     */
    private fun String.dropLastGrapheme() = dropLast(UnicodeTextProcessor.computePrecedingDeletionLength(this))
}
